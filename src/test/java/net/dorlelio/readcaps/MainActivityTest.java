/*
 * Runs MainActivity under Robolectric with the overlay permission set each way through
 * ShadowSettings and checks what it starts and that it finishes, then checks that MyNotification
 * posts on the channel the activity creates.
 */
package net.dorlelio.readcaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startsTheServiceInTheForegroundOnceOverlaysAreAllowed() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        // The activity finishes at once after starting the service.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForTheOverlayPermissionWhenItIsMissing() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // The data is "package:" plus the app's own package name, so the permission screen opens
        // for this app.
        assertEquals("package:net.dorlelio.readcaps", asked.getDataString());
        // No service is started while the permission is missing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void myNotificationPostsOnTheChannelTheAppCreates() {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();

        // show is called only after setup has created the channel.
        MyNotification.show(app, "title", "text");

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("readcaps"));
        assertEquals("readcaps", shadowOf(manager).getNotification(101).getChannelId());
    }
}
