package ru.selrivex.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(SecureSessionStore.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * BridgeActivity also calls this with the starting intent once the bridge exists, so a tapped
     * notification reaches the web app both at start and when the activity is brought forward.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String type = intent == null ? null : intent.getStringExtra("notification_type");
        if (bridge == null || type == null) return;
        JSObject data = new JSObject();
        data.put("notification_type", type);
        data.put(SelriVexMessagingService.EXTRA_FROM_USER_ID, intent.getStringExtra(SelriVexMessagingService.EXTRA_FROM_USER_ID));
        bridge.triggerWindowJSEvent("notificationOpened", data.toString());
    }
}
