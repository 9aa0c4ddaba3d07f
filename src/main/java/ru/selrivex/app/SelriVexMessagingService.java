/*
 * Receives Firebase Cloud Messaging pushes and renders direct-message payloads itself, passing
 * every other message to the Capacitor push plugin. For a direct message, showDirectMessage makes
 * sure the channel exists and derives a preview, decrypting end-to-end payloads with the key from
 * SecureSessionStore and E2ECodec. It then attaches open, read and optional inline-reply actions
 * whose intents carry the sender id, peer key, encrypted flag and notification id. The
 * notification id comes from the sender id, so each new message from a sender replaces that
 * sender's previous notification. The static helpers are package-visible so other classes can
 * build notifications the same way.
 */
package ru.selrivex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

import org.json.JSONObject;

public class SelriVexMessagingService extends FirebaseMessagingService {
    /**
     * Channel id for every notification built here; ensureMessageChannel creates it when it is
     * missing.
     */
    static final String CHANNEL_MESSAGES = "messages_v2";
    static final String ACTION_REPLY = "ru.selrivex.app.NOTIFICATION_REPLY";
    static final String ACTION_READ = "ru.selrivex.app.NOTIFICATION_READ";
    /**
     * Key under which the typed reply text is stored in the RemoteInput results of the reply
     * broadcast.
     */
    static final String REMOTE_INPUT_REPLY = "inline_reply";
    /**
     * Extra keys written onto the open and action intents; any code reading them has to use these
     * same strings.
     */
    static final String EXTRA_FROM_USER_ID = "from_user_id";
    static final String EXTRA_PEER_PUBLIC_KEY = "peer_public_key";
    static final String EXTRA_NOTIFICATION_ID = "notification_id";
    static final String EXTRA_ENCRYPTED = "encrypted";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Only payloads whose data type is exactly dm are rendered here; anything else goes to the
        // plugin so it handles the message as usual.
        if ("dm".equals(data.get("type"))) {
            showDirectMessage(data);
        } else {
            PushNotificationsPlugin.sendRemoteMessage(message);
        }
    }

    @Override
    public void onNewToken(String token) {
        PushNotificationsPlugin.onNewToken(token);
    }

    private void showDirectMessage(Map<String, String> data) {
        // Runs before notify, because on Android 8 and later a notification posted to a channel
        // that does not exist is not shown.
        ensureMessageChannel(this);
        String fromId = value(data, "fromUserId");
        String title = fallback(value(data, "title"), "SelriVex");
        // Only the literal string 1 marks a message as encrypted; a missing or different value
        // means plain text.
        boolean encrypted = "1".equals(data.get("encrypted"));
        String peerPublicKey = value(data, "senderPubKey");
        String preview = preview(data, encrypted, peerPublicKey);
        // One id per sender: a new message from the same sender replaces the shown notification
        // instead of adding another.
        int notificationId = notificationId(fromId);
        // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity and delivers these
        // extras through onNewIntent instead of stacking a new instance.
        Intent open = new Intent(this, MainActivity.class)
            .putExtra("notification_type", "dm")
            .putExtra(EXTRA_FROM_USER_ID, fromId)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each intent gets a request code salted by its role (1 open, 2 read, 3 reply), so with
        // FLAG_UPDATE_CURRENT one sender's intents never overwrite the extras of another sender's.
        PendingIntent openIntent = PendingIntent.getActivity(
            this,
            requestCode(notificationId, 1),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Intent readIntent = actionIntent(
            ACTION_READ,
            fromId,
            peerPublicKey,
            encrypted,
            notificationId
        );
        PendingIntent readPending = PendingIntent.getBroadcast(
            this,
            requestCode(notificationId, 2),
            readIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Action readAction =
            new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_view,
                "\u041f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043e",
                readPending
            ).build();

        NotificationCompat.Builder builder =
            baseBuilder(this, title, preview)
                .setContentIntent(openIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(preview));

        // A reply is offered only when it could be sent: always for plain messages, and for
        // encrypted ones only when a peer key and a local private key both exist.
        if (canReply(encrypted, peerPublicKey)) {
            Intent reply = actionIntent(
                ACTION_REPLY,
                fromId,
                peerPublicKey,
                encrypted,
                notificationId
            );
            // Inline replies need a mutable PendingIntent so the system can fill in the RemoteInput.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT |
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_MUTABLE
                    : 0);
            PendingIntent replyPending = PendingIntent.getBroadcast(
                this,
                requestCode(notificationId, 3),
                reply,
                flags
            );
            RemoteInput input = new RemoteInput.Builder(REMOTE_INPUT_REPLY)
                .setLabel("\u041e\u0442\u0432\u0435\u0442\u0438\u0442\u044c")
                .build();
            builder.addAction(
                new NotificationCompat.Action.Builder(
                    android.R.drawable.ic_menu_send,
                    "\u041e\u0442\u0432\u0435\u0442\u0438\u0442\u044c",
                    replyPending
                )
                    .addRemoteInput(input)
                    .setAllowGeneratedReplies(true)
                    .build()
            );
        }
        // Added after the reply action, so when both are present the reply action comes first.
        builder.addAction(readAction);

        try {
            NotificationManagerCompat.from(this).notify(notificationId, builder.build());
        } catch (SecurityException ignored) {
            // Notification permission is not granted.
        }
    }

    private Intent actionIntent(
        String action,
        String fromId,
        String peerPublicKey,
        boolean encrypted,
        int notificationId
    ) {
        return new Intent(this, NotificationActionReceiver.class)
            .setAction(action)
            .putExtra(EXTRA_FROM_USER_ID, fromId)
            .putExtra(EXTRA_PEER_PUBLIC_KEY, peerPublicKey)
            .putExtra(EXTRA_ENCRYPTED, encrypted)
            .putExtra(EXTRA_NOTIFICATION_ID, notificationId);
    }

    private String preview(Map<String, String> data, boolean encrypted, String peerPublicKey) {
        String content = value(data, "content");
        if (!encrypted) {
            return fallback(content, fallback(value(data, "body"), "\u041d\u043e\u0432\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435"));
        }
        // Without ciphertext or a sender key nothing can be decrypted, so a fixed locked
        // placeholder is returned.
        if (content.isEmpty() || peerPublicKey.isEmpty()) {
            return "\ud83d\udd12 \u041d\u043e\u0432\u043e\u0435 \u0437\u0430\u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u043d\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435";
        }
        String json;
        try {
            PrivateKey privateKey = SecureSessionStore.privateKey(this);
            // With no stored private key, a different fixed placeholder is returned and decryption
            // is not attempted.
            if (privateKey == null) {
                return "\ud83d\udd12 \u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 TarnVeil \u0434\u043b\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0430 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f";
            }
            PublicKey publicKey = E2ECodec.publicKey(Base64.decode(peerPublicKey, Base64.DEFAULT));
            // Skips as many leading characters as the e2e:v1: prefix has (seven) without checking
            // that they match; shorter content throws and is caught below.
            byte[] raw = Base64.decode(
                content.substring("e2e:v1:".length()),
                Base64.DEFAULT
            );
            json = new String(
                E2ECodec.decrypt(privateKey, publicKey, raw),
                StandardCharsets.UTF_8
            );
        } catch (Exception ignored) {
            // Any failure in key parsing, Base64 decoding or decryption gives this same fixed
            // text.
            return "\ud83d\udd12 \u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0440\u0430\u0441\u0448\u0438\u0444\u0440\u043e\u0432\u0430\u0442\u044c \u2014 \u043e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 TarnVeil";
        }
        try {
            // The plaintext is read as JSON with the message text under t; for {"t":""} or a
            // missing t a fixed placeholder is shown instead of an empty line.
            String text = new JSONObject(json).optString("t", "");
            return text.isEmpty() ? "\ud83d\udcce \u0412\u043b\u043e\u0436\u0435\u043d\u0438\u0435" : text;
        } catch (Exception ignored) {
            // Not JSON: show the decrypted text as is.
            return json;
        }
    }

    /**
     * Errors while loading the private key count as unable to reply, so the reply action is left
     * out rather than failing the notification.
     */
    private boolean canReply(boolean encrypted, String peerPublicKey) {
        if (!encrypted) {
            return true;
        }
        if (peerPublicKey.isEmpty()) {
            return false;
        }
        try {
            return SecureSessionStore.privateKey(this) != null;
        } catch (Exception error) {
            return false;
        }
    }

    static NotificationCompat.Builder baseBuilder(
        Context context,
        String title,
        String body
    ) {
        // PRIORITY_HIGH sets the urgency on Android versions before 8, where there are no
        // channels; VISIBILITY_PRIVATE hides the content on a secure lock screen; auto-cancel
        // removes the notification once it is tapped.
        return new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true);
    }

    /**
     * Posts a plain message under the given id, so passing a direct message's id replaces that
     * notification; setOnlyAlertOnce keeps a repeat update under the same id from making sound
     * again.
     */
    static void showActionFailure(Context context, int notificationId, String message) {
        ensureMessageChannel(context);
        try {
            NotificationManagerCompat.from(context).notify(
                notificationId,
                baseBuilder(context, "SelriVex", message)
                    .setOnlyAlertOnce(true)
                    .build()
            );
        } catch (SecurityException ignored) {
        }
    }

    static void ensureMessageChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager =
            context.getSystemService(NotificationManager.class);
        // Returning early leaves an existing channel untouched, including any settings the user
        // changed.
        if (manager.getNotificationChannel(CHANNEL_MESSAGES) != null) return;
        NotificationChannel channel =
            new NotificationChannel(
                CHANNEL_MESSAGES,
                "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f",
                NotificationManager.IMPORTANCE_HIGH
            );
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    static int notificationId(String fromId) {
        // Keeps the low 30 bits of the hash and sets bit 30, so the id is always between
        // 0x40000000 and 0x7fffffff; for fromId "a" (hash 97) the id is 0x40000061. Different
        // senders can share an id when their hashes match in those bits.
        return 0x40000000 | (fromId.hashCode() & 0x3fffffff);
    }

    private static String value(Map<String, String> data, String key) {
        String value = data.get(key);
        // A missing key becomes an empty string, so callers can call isEmpty and substring without
        // a null check.
        return value == null ? "" : value;
    }

    private static String fallback(String value, String fallback) {
        // Treats null and empty the same, so a payload field sent as an empty string still gets
        // the fallback.
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static int requestCode(int notificationId, int salt) {
        // XOR with the salt times 0x45d9f3b: salts 1, 2 and 3 XOR the id with 0x045d9f3b,
        // 0x08bb3e76 and 0x0d18ddb1, giving three distinct codes per notification.
        return notificationId ^ (salt * 0x45d9f3b);
    }
}
