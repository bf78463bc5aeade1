/*
 * Starts the app as a person would, under Robolectric: MainActivity is allowed to draw overlays,
 * the service it asks for is started, and the thread URL is typed into SettingsActivity. The loop
 * then runs the main looper second by second until the time is up. It prints the overlay's rows
 * each time they change.
 */
package net.dorlelio.readcaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.EditTextPreference;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app in Robolectric, the Android host here, as a person uses it. The README's start
 * command runs it; the tests don't:
 * mvn -B -q test -Dtest=StartApp -Durl=THREAD_URL -Dseconds=SECONDS
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent asked = shadowOf(app).getNextStartedService();
        // The intent MainActivity asked for is passed to buildService, so the service starts as
        // the app itself would start it.
        BackgroundService service = Robolectric.buildService(BackgroundService.class, asked).create().startCommand(0, 1).get();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditTextPreference) settings.findPreference("threadurl")).setText(System.getProperty("url", ""));

        // seconds defaults to 60, and url, read above, defaults to empty.
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "60"));
        List<String> shown = new ArrayList<>();
        while (System.currentTimeMillis() < end) {
            // One second of looper and real time per pass; the rows are printed only when they
            // differ from the last ones shown.
            List<String> rows = Host.runUntil(service, r -> false, 1);
            if (!rows.equals(shown)) {
                shown = rows;
                System.out.println("---- overlay, newest first:");
                // Continuation lines of a post are indented so each post stands apart from the
                // next.
                rows.forEach(row -> System.out.println(row.replace("\n", "\n   ") + "\n"));
            }
        }
    }
}
