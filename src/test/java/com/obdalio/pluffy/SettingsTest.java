/*
 * Builds the Settings activity and checks the keys of its preferences and their order. It then
 * drives the list with item clicks: row 1 opens the theme choice dialog and row 4 toggles the
 * towel checkbox. The chosen values land in the file that AppHost.settings reads.
 */
package com.obdalio.pluffy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Settings screen lists the character's settings and stores a choice in wallpapersettings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void listsTheSettingsAndStoresChoices() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        // On-screen order; the row positions clicked below depend on it.
        String[] keys = {"sleepkey", "themekey", "gogals", "caps", "towelkey", "towelk", "eye", "doubletap"};
        assertEquals(keys.length, screen.getPreferenceCount());
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], screen.getPreference(i).getKey());
        }

        // Pick the second theme in the theme list's dialog, and untick the towel.
        ListView list = settings.getListView();
        // Position 1 is themekey; idling the main looper lets its choice dialog show.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView themes = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The second entry of the theme dialog must store Valentine Theme.
        themes.performItemClick(null, 1, 1);
        // Position 4 is towelkey; one click must leave it false.
        list.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Valentine Theme", AppHost.settings().getString("themekey", null));
        assertFalse(AppHost.settings().getBoolean("towelkey", true));
    }
}
