/*
 * Drives the AppUpdate plugin's downloadAndInstall and its progress listener through
 * MainActivity's bridge, as the web app would. Each test queues answers on an HTTPS MockWebServer
 * whose certificate the default HTTPS socket factory is made to trust, then reads the plugin's
 * resolve or reject text through TestApp. The checks cover argument rejection before any request,
 * redirects, a second call while one is running, a hash mismatch, the install permission flow and
 * the installer intent.
 */
package ru.selrivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.Headers;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** AppUpdate.downloadAndInstall, called through MainActivity's bridge against a local updates.example. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
    /**
     * The body the server serves, whose SHA-256 the tests pass as the expected hash.
     */
    private static final String APK = "apk bytes";
    private static final String URL = "https://updates.example/app.apk";
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;

    @Before
    public void startUpdateHost() throws Exception {
        // The certificate names the update host, so the TLS handshake for URL matches its host
        // name.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        HttpsURLConnection.setDefaultSSLSocketFactory(
            new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        // Port 443 is the default HTTPS port, so URL needs no explicit port; the plugin rejects an
        // explicit other port.
        server.start(443);
        // FileProvider caches its roots statically; each test has a new cache folder.
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
            .resolveContentProvider("ru.selrivex.app.fileprovider", PackageManager.GET_META_DATA));
        // Install permission is granted by default; only the permission test turns it off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // setup runs the activity up to resumed, so the bridge and its plugins exist before any
        // call.
        activity = TestApp.start(new Intent()).get();
    }

    @After
    public void stopUpdateHost() {
        server.close();
    }

    /**
     * BigInteger(1, ...) reads the digest as positive, and %064x zero-pads, so a digest starting
     * with 0x00 still gives 64 lowercase hex digits.
     */
    private static String sha256(String body) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, digest));
    }

    private TestApp.Answers update(String url, String sha256) {
        return TestApp.call(activity, "AppUpdate", "downloadAndInstall", new JSObject().put("url", url).put("sha256", sha256));
    }

    /**
     * Waits for the first answer, because the download runs off the main thread and resolves
     * later.
     */
    private static String answer(TestApp.Answers answers) {
        TestApp.await(() -> answers.last() != null);
        return answers.last();
    }

    private static MockResponse redirect(String location) {
        // A 302 with only a Location header and an empty body.
        return new MockResponse(302, Headers.of("Location", location), "");
    }

    private void assertInstallerOpened() {
        // The install screen is a VIEW intent on a FileProvider content URI, with the APK MIME
        // type.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().startsWith("content://ru.selrivex.app.fileprovider/"));
    }

    @Test
    public void downloadsBehindARedirectAndOpensTheInstaller() throws Exception {
        // The listener is registered before the download so it receives the progress events.
        TestApp.Answers progress = TestApp.call(activity, "AppUpdate", "addListener", new JSObject().put("eventName", "downloadProgress"));
        server.enqueue(redirect("/v2/app.apk"));
        server.enqueue(new MockResponse(200, Headers.of(), APK));
        // The upper-case hash shows that the hash is compared case-insensitively; the relative
        // redirect is followed on the same host.
        assertEquals("resolve: null", answer(update(URL, sha256(APK).toUpperCase())));
        assertTrue(progress.last().contains("\"percent\":100"));
        assertInstallerOpened();
    }

    @Test
    public void rejectsBadArgumentsBeforeDownloading() {
        // These rejections come back synchronously, so last() needs no await.
        assertEquals("reject: Некорректная ссылка на обновление", update("not a url", "").last());
        String host = "reject: Обновление разрешено загружать только с updates.example";
        assertEquals(host, update("https://evil.example/app.apk", "").last());
        // The right host on another port is refused like a foreign host.
        assertEquals(host, update("https://updates.example:8443/app.apk", "").last());
        assertEquals("reject: В манифесте обновления отсутствует корректный SHA-256", update(URL, "abc").last());
        // None of the bad calls reached the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void rejectsASecondCallAndAHashMismatchLeavingNoApk() throws Exception {
        // The one-second body delay keeps the first download running while the second call is
        // made.
        server.enqueue(new MockResponse.Builder().bodyDelay(1, TimeUnit.SECONDS).body(APK).build());
        // The expected hash is of another body, so this download must fail its check.
        TestApp.Answers first = update(URL, sha256("other"));
        assertEquals("reject: Обновление уже загружается", update(URL, sha256(APK)).last());
        assertTrue(answer(first).startsWith("reject: Контрольная сумма APK не совпала"));
        // After a mismatch neither the finished file nor its .part file remains in the cache.
        assertFalse(new File(activity.getCacheDir(), "updates/app-update.apk").exists());
        assertFalse(new File(activity.getCacheDir(), "updates/app-update.apk.part").exists());
    }

    @Test
    public void rejectsRedirectsOffTheHostAndPastThree() throws Exception {
        server.enqueue(redirect("https://evil.example/app.apk"));
        assertEquals("reject: Перенаправление обновления ведёт за пределы updates.example", answer(update(URL, sha256(APK))));
        // Four redirects in a row exceed the limit of three.
        for (int index = 0; index < 4; index += 1) server.enqueue(redirect("/again.apk"));
        assertEquals("reject: Недопустимое перенаправление обновления", answer(update(URL, sha256(APK))));
    }

    @Test
    public void asksForTheInstallPermissionThenInstallsOrRejects() throws Exception {
        // Turned off so downloadAndInstall has to open the settings screen first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        server.enqueue(new MockResponse(200, Headers.of(), APK));
        // One answer per loop round, since each round downloads again.
        server.enqueue(new MockResponse(200, Headers.of(), APK));
        for (boolean granted : new boolean[] {false, true}) {
            TestApp.Answers answers = update(URL, sha256(APK));
            // The settings screen is started from another thread, so the loop waits for it.
            TestApp.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
            assertEquals("package:ru.selrivex.app", settings.intent.getDataString());
            // Both rounds answer RESULT_OK; only the permission state at return decides the
            // result, refusal first and grant second.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(granted);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            assertEquals(granted ? "resolve: null" : "reject: Разрешите установку приложений из Lumora и повторите обновление", answer(answers));
        }
        // Only the granted round leads on to the installer.
        assertInstallerOpened();
    }
}
