/*
 * Covers direct-message pushes from arrival to action. push builds a RemoteMessage and gives it to
 * a fresh SelriVexMessagingService, then reads back the sender's notification. Reply and Read are
 * fired through the notification's own PendingIntents, and the request NotificationActionReceiver
 * makes is read from a MockWebServer. signIn saves a session through the SecureSession plugin
 * first, which the encrypted previews and both actions need. Two EC key pairs stand for this
 * device and the peer, so that each side's sealed bodies can be checked by the other with
 * E2ECodec.
 */
package ru.selrivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Headers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Direct-message notifications, their Read and Reply actions, and the session they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * The key pair this device signs in with; its private key is the one saved in the session.
     */
    private final KeyPair own = keys();
    /**
     * The other user's key pair, used to seal incoming bodies and to open sent replies.
     */
    private final KeyPair peer = keys();
    private final ShadowNotificationManager notifications =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * The checked exceptions become an AssertionError so keys() can serve as a field initializer;
     * 256 bits gives a P-256 key.
     */
    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            return generator.generateKeyPair();
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Starts the app and saves a session as the web app does after sign-in. */
    private void signIn() throws Exception {
        // The server is started before its URL is read for the saved session.
        server.start();
        activity = TestApp.start(new Intent()).get();
        // getEncoded of the private key gives the PKCS#8 bytes the session store expects.
        TestApp.call(activity, "SecureSession", "save", new JSObject()
            .put("apiUrl", server.url("/api").toString())
            .put("token", "secret-token")
            .put("privateKey", base64(own.getPrivate().getEncoded())));
    }

    /** Hands a push to the service as FCM does; returns the sender's notification, if any. */
    private Notification push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value, so an odd count throws.
        for (int index = 0; index < pairs.length; index += 2) data.put(pairs[index], pairs[index + 1]);
        Robolectric.setupService(SelriVexMessagingService.class)
            .onMessageReceived(new RemoteMessage.Builder("sender@fcm").setData(data).build());
        // String.valueOf turns a missing sender into "null", whose id then finds no notification.
        return notifications.getNotification(SelriVexMessagingService.notificationId(String.valueOf(data.get("fromUserId"))));
    }

    /** An encrypted dm from the peer, its content sealed with E2ECodec. */
    private Notification encryptedPush(String plaintext) throws Exception {
        // The peer seals to this device's public key; ECDH gives this device's private key and the
        // peer's public key the same AES key, so the service can open it.
        byte[] raw = E2ECodec.encrypt(peer.getPrivate(), own.getPublic(), plaintext.getBytes(StandardCharsets.UTF_8));
        return push("type", "dm", "fromUserId", "u2", "encrypted", "1",
            "senderPubKey", base64(peer.getPublic().getEncoded()), "content", "e2e:v1:" + base64(raw));
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void reply(Notification notification, String text) throws Exception {
        // Reply is the first action and Read the second.
        Notification.Action action = notification.actions[0];
        Intent fillIn = new Intent();
        Bundle results = new Bundle();
        // The results key has to match the one the receiver looks up.
        results.putCharSequence("inline_reply", text);
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, results);
        // Sending with a fill-in intent merges the typed text into the action's broadcast.
        action.actionIntent.send(RuntimeEnvironment.getApplication(), 0, fillIn);
    }

    private JSONObject taken(String path) throws Exception {
        // Idling delivers the broadcast; the receiver then posts from its own thread, so
        // takeRequest waits up to 10 seconds.
        shadowOf(Looper.getMainLooper()).idle();
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals(path, request.getUrl().encodedPath());
        // Every action request must carry the saved token as a bearer token.
        assertEquals("Bearer secret-token", request.getHeaders().get("Authorization"));
        return new JSONObject(request.getBody().utf8());
    }

    @Test
    public void plainDirectMessageShowsTitleTextReplyAndRead() {
        Notification notification = push("type", "dm", "fromUserId", "u1", "title", "Anna", "content", "Hi");
        // Plain content is shown as it came, on the messages_v2 channel.
        assertEquals("messages_v2", notification.getChannelId());
        assertEquals("Anna", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi", text(notification));
        assertEquals("Ответить", notification.actions[0].title);
        assertEquals("Прочитано", notification.actions[1].title);
        // Tapping opens MainActivity with the sender in from_user_id, the extra MainActivity hands
        // to the web app.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("u1", open.getStringExtra("from_user_id"));
    }

    @Test
    public void tappedNotificationReachesTheWebAppAtStartAndWhenBroughtForward() {
        Intent open = shadowOf(push("type", "dm", "fromUserId", "u1").contentIntent).getSavedIntent();
        // The JSON MainActivity.onNewIntent builds, passed to the web view as a window event.
        String event = "triggerEvent(\"notificationOpened\", \"window\", {\"notification_type\":\"dm\",\"from_user_id\":\"u1\"})";
        var controller = TestApp.start(open);
        var webView = shadowOf(controller.get().getBridge().getWebView());
        // The first event comes from starting the activity with the tapped intent.
        assertTrue(webView.getLastEvaluatedJavascript().endsWith(event));
        // The same intent with another sender brings the activity forward; that event arrives
        // later, so it is awaited.
        controller.newIntent(open.putExtra("from_user_id", "u3"));
        TestApp.await(() -> webView.getLastEvaluatedJavascript().contains("u3"));
    }

    @Test
    public void encryptedDirectMessageIsDecryptedWithTheSavedKey() throws Exception {
        signIn();
        // The sealed body is the JSON the app sends, and its "t" field becomes the text shown.
        Notification notification = encryptedPush("{\"t\":\"Secret\"}");
        assertEquals("Secret", text(notification));
        // With a key available, both Reply and Read are offered.
        assertEquals(2, notification.actions.length);
    }

    @Test
    public void previewFallbacks() throws Exception {
        signIn();
        // An empty "t" shows the attachment label instead of empty text.
        assertEquals("📎 Вложение", text(encryptedPush("{\"t\":\"\"}")));
        // A body that is not JSON is shown as it decrypted.
        assertEquals("not json", text(encryptedPush("not json")));
        // A content that does not decrypt with the saved key shows the failure notice instead of
        // throwing.
        assertTrue(text(push("type", "dm", "fromUserId", "u2", "encrypted", "1",
            "senderPubKey", base64(peer.getPublic().getEncoded()), "content", "e2e:v1:AAAA")).startsWith("🔒 Не удалось расшифровать"));
        // With the session cleared there is no private key, so the preview asks the user to open
        // the app and only one action remains.
        TestApp.call(activity, "SecureSession", "clear", new JSObject());
        Notification locked = encryptedPush("{\"t\":\"Secret\"}");
        assertTrue(text(locked).startsWith("🔒 Откройте"));
        assertEquals(1, locked.actions.length);
    }

    @Test
    public void otherPushesAndNewTokensReachTheWebAppThroughThePushPlugin() {
        activity = TestApp.start(new Intent()).get();
        TestApp.Answers received = TestApp.call(activity, "PushNotifications", "addListener", new JSObject().put("eventName", "pushNotificationReceived"));
        TestApp.Answers tokens = TestApp.call(activity, "PushNotifications", "addListener", new JSObject().put("eventName", "registration"));
        // Pushes other than dm make no notification here and reach the web app as
        // pushNotificationReceived.
        assertNull(push("type", "news", "fromUserId", "u1", "title", "Update"));
        // A new FCM token reaches listeners as a registration event.
        Robolectric.setupService(SelriVexMessagingService.class).onNewToken("token-1");
        assertTrue(received.last().contains("\"title\":\"Update\""));
        assertTrue(tokens.last().contains("\"value\":\"token-1\""));
    }

    @Test
    public void readMarksTheSendersMessagesAndRemovesTheNotification() throws Exception {
        signIn();
        server.enqueue(new MockResponse(200, Headers.of(), ""));
        // The Read action is sent as it stands; it needs no fill-in.
        push("type", "dm", "fromUserId", "u1", "content", "Hi").actions[1].actionIntent.send();
        assertEquals("u1", taken("/api/messages/read").getString("fromUserId"));
        // The receiver cancels on its own thread, so the removal is awaited.
        TestApp.await(() -> notifications.size() == 0);
    }

    @Test
    public void plainReplyIsSentAsItIs() throws Exception {
        signIn();
        // 201 shows that any 2xx counts as success.
        server.enqueue(new MockResponse(201, Headers.of(), ""));
        reply(push("type", "dm", "fromUserId", "u1", "content", "Hi"), "Hello");
        JSONObject body = taken("/api/messages");
        // A plain reply goes out unchanged and marked unencrypted.
        assertEquals("{\"toUserId\":\"u1\",\"content\":\"Hello\",\"encrypted\":false}", body.toString());
        TestApp.await(() -> notifications.size() == 0);
    }

    @Test
    public void encryptedReplyDecryptsForThePeer() throws Exception {
        signIn();
        server.enqueue(new MockResponse(200, Headers.of(), ""));
        // Replying to an encrypted message makes the receiver seal the reply to the sender key
        // carried in the notification.
        reply(encryptedPush("{\"t\":\"Secret\"}"), "Hello");
        JSONObject body = taken("/api/messages");
        assertTrue(body.getBoolean("encrypted"));
        byte[] raw = Base64.decode(body.getString("content").substring("e2e:v1:".length()), Base64.DEFAULT);
        // The peer opens it with its private key and this device's public key.
        byte[] plain = E2ECodec.decrypt(peer.getPrivate(), own.getPublic(), raw);
        assertEquals("Hello", new JSONObject(new String(plain, StandardCharsets.UTF_8)).getString("t"));
        TestApp.await(() -> notifications.size() == 0);
    }

    @Test
    public void failedActionReplacesTheNotificationWithTheError() throws Exception {
        signIn();
        // A 500 makes the Read action fail.
        server.enqueue(new MockResponse(500, Headers.of(), ""));
        Notification notification = push("type", "dm", "fromUserId", "u1", "content", "Hi");
        notification.actions[1].actionIntent.send();
        // The failure notice is the only notification left, with the read-failure text.
        TestApp.await(() -> text(notifications.getAllNotifications().get(0)).equals("Не удалось отметить прочитанным"));
    }
}
