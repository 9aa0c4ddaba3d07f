/*
 * Lets the tests run MainActivity under Robolectric and call its plugins as the web app does.
 * start sets a WebView package and brings the activity up; call sends one PluginCall through the
 * bridge and returns an Answers that records each resolve or reject. await then idles the main
 * looper until an answer or other effect from another thread shows up. NoServiceWorkers supplies a
 * do-nothing service worker controller in place of the one Robolectric's Android lacks.
 */
package ru.selrivex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Shared by the tests: MainActivity under Robolectric and plugin calls as the web app makes them. */
final class TestApp {
    /**
     * Each call gets a new callback id, so calls from one test never share an id.
     */
    private static final AtomicInteger callbackIds = new AtomicInteger();

    private TestApp() {
    }

    /** Robolectric's Android has no service worker controller; the bridge only sets its client. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Returns null for settings and ignores the client, which is all the bridge uses.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    static ActivityController<MainActivity> start(Intent intent) {
        // The bridge checks the WebView package, so a current one is faked before each start.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup runs create, start and resume, so the bridge and its plugins exist when start
        // returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Keeps each answer the plugin sends back: "resolve: {data}" or "reject: message". */
    static final class Answers extends MessageHandler {
        /**
         * Answers can arrive from download or network threads while a test reads them, hence a
         * copy-on-write list.
         */
        final List<String> list = new CopyOnWriteArrayList<>();

        Answers(MainActivity activity) {
            super(activity.getBridge(), activity.getBridge().getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
            try {
                // A reject is reduced to its message field, e.g. "reject: No saved session", and a
                // resolve keeps the whole result.
                list.add(error == null ? "resolve: " + ok : "reject: " + new JSObject(error.toString()).getString("message"));
            } catch (Exception unreadable) {
                throw new AssertionError(unreadable);
            }
        }

        String last() {
            // Null means no answer yet, which answer() and await use as their wait condition.
            return list.isEmpty() ? null : list.get(list.size() - 1);
        }
    }

    static Answers call(MainActivity activity, String plugin, String method, JSObject data) {
        Answers answers = new Answers(activity);
        String id = String.valueOf(callbackIds.incrementAndGet());
        try {
            // invoke runs on the calling thread; checked errors become AssertionError so tests
            // need not catch them.
            activity.getBridge().getPlugin(plugin).invoke(method, new PluginCall(answers, plugin, id, method, data));
        } catch (Exception error) {
            throw new AssertionError(error);
        }
        // Idling runs work the plugin posted to the main thread before the answers are returned.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    /** Idles the main looper until the condition holds, for work on other threads. */
    static void await(BooleanSupplier condition) {
        // Gives up after 10 seconds of real time, so a missing answer fails the test instead of
        // hanging it.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each pass moves the looper clock 20 ms, which also lets delayed main-thread tasks
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }
}
