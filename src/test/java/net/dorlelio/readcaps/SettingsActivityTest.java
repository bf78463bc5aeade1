/*
 * Sets SettingsActivity up under Robolectric and checks that its preferences read and write the
 * default SharedPreferences the service uses, with the defaults present before any edit.
 */
package net.dorlelio.readcaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.SwitchPreference;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void editsTheDefaultPreferencesTheServiceReads() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Read right after setup with no edit made, so these are the defaults that loading the
        // preferences resource supplies.
        assertEquals("15", prefs.getString("fontsize", null));
        assertEquals("0.7", prefs.getString("alpha", null));
        assertTrue(prefs.getBoolean("background", false));

        ((EditTextPreference) settings.findPreference("threadurl")).setText("https://bbs.jpnkn.com/test/read.cgi/news/1/");
        ((EditTextPreference) settings.findPreference("fontsize")).setText("20");
        ((SwitchPreference) settings.findPreference("background")).setChecked(false);
        // setText and setChecked store their values at once in the same default preferences.
        assertEquals("https://bbs.jpnkn.com/test/read.cgi/news/1/", prefs.getString("threadurl", null));
        assertEquals("20", prefs.getString("fontsize", null));
        assertFalse(prefs.getBoolean("background", true));
    }
}
