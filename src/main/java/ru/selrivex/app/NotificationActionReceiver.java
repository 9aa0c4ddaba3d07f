/*
 * Handles the Read and Reply actions off the main thread. handle reads the saved server address
 * and token from SecureSessionStore and builds a JSON body: the sender id for Read, or the reply
 * addressed back to the sender for Reply. An encrypted reply is sealed with E2ECodec under the
 * saved private key and the peer key carried in the intent. post sends the body, and the
 * notification is cancelled only after a 2xx answer. Any exception on the way ends in
 * SelriVexMessagingService.showActionFailure instead.
 */
package ru.selrivex.app;

import static ru.selrivex.app.SelriVexMessagingService.EXTRA_ENCRYPTED;
import static ru.selrivex.app.SelriVexMessagingService.EXTRA_FROM_USER_ID;
import static ru.selrivex.app.SelriVexMessagingService.EXTRA_NOTIFICATION_ID;
import static ru.selrivex.app.SelriVexMessagingService.EXTRA_PEER_PUBLIC_KEY;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import org.json.JSONObject;

/**
 * The Read and Reply actions of a direct-message notification: each posts to the messaging server
 * with the saved session, then removes the notification, or replaces it with the failure.
 */
public class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast alive after onReceive returns, so the network call can run
        // on its own thread.
        PendingResult pending = goAsync();
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                handle(app, intent);
            } finally {
                // In finally, so the broadcast is finished even if handle throws something its own
                // catch lets through.
                pending.finish();
            }
        }).start();
    }

    private static void handle(Context context, Intent intent) {
        // Any action other than the read action is handled as a reply.
        boolean read = SelriVexMessagingService.ACTION_READ.equals(intent.getAction());
        String fromId = intent.getStringExtra(EXTRA_FROM_USER_ID);
        // A missing id falls back to 0, and that is the id cancel and the failure notice then use.
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        try {
            String apiUrl = SecureSessionStore.apiUrl(context);
            String token = SecureSessionStore.token(context);
            // Without a saved session nothing is sent; the throw takes the failure path like any
            // other error.
            if (apiUrl == null || token == null) throw new IOException("No saved session");
            JSONObject body = new JSONObject();
            if (read) {
                body.put("fromUserId", fromId);
            } else {
                Bundle input = RemoteInput.getResultsFromIntent(intent);
                CharSequence text = input == null ? null : input.getCharSequence(SelriVexMessagingService.REMOTE_INPUT_REPLY);
                // An empty reply is refused before any key work or request.
                if (text == null || text.length() == 0) throw new IOException("No reply text");
                boolean encrypted = intent.getBooleanExtra(EXTRA_ENCRYPTED, false);
                String content = text.toString();
                if (encrypted) {
                    PrivateKey own = SecureSessionStore.privateKey(context);
                    if (own == null) throw new IOException("No private key");
                    // The reply text is wrapped as a JSON object under "t" before sealing, the
                    // same form the peer reads a preview from.
                    byte[] raw = E2ECodec.encrypt(
                        own,
                        E2ECodec.publicKey(Base64.decode(intent.getStringExtra(EXTRA_PEER_PUBLIC_KEY), Base64.DEFAULT)),
                        new JSONObject().put("t", content).toString().getBytes(StandardCharsets.UTF_8)
                    );
                    // The sealed bytes go out as a single-line Base64 string behind the e2e:v1:
                    // prefix.
                    content = "e2e:v1:" + Base64.encodeToString(raw, Base64.NO_WRAP);
                }
                body.put("toUserId", fromId).put("content", content).put("encrypted", encrypted);
            }
            post(apiUrl + (read ? "/messages/read" : "/messages"), token, body);
            // Removing the notification comes only after post returned, so a failed request leaves
            // it for the failure notice.
            NotificationManagerCompat.from(context).cancel(notificationId);
        } catch (Exception error) {
            // The message differs for Read and Reply, and showActionFailure gets the same
            // notification id.
            SelriVexMessagingService.showActionFailure(context, notificationId, read
                ? "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043c\u0435\u0442\u0438\u0442\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043d\u044b\u043c"
                : "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043e\u0442\u0432\u0435\u0442");
        }
    }

    /** A 2xx answer means done. */
    private static void post(String url, String token, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Each of connect and read may take at most 20 seconds before an IOException ends the
            // request.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = connection.getResponseCode();
            // Any code outside 200 to 299 counts as failure; 201 passes, 500 throws.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("Server answered " + responseCode);
            }
        } finally {
            // The connection is released whether the write or the status read succeeded or threw.
            connection.disconnect();
        }
    }
}
