package ru.selrivex.app;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity through TestApp and checks that the bridge finds each of the AppUpdate,
 * SecureSession and PushNotifications plugins by name.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithTheAppsPlugins() {
        MainActivity activity = TestApp.start(new Intent()).get();
        for (String plugin : new String[] {"AppUpdate", "SecureSession", "PushNotifications"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
    }
}
