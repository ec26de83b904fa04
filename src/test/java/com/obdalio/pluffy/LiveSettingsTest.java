/*
 * In @Before each test launches the app and draws one frame, so the width and height are known.
 * The test then commits one setting to the file that the Settings screen writes and draws again.
 * The running scene must use the change without a restart. The checks read pixels of the whole
 * frame, or the centres of the scene's bitmaps star, cap, gogals and eye.
 */
package com.obdalio.pluffy;

import static com.obdalio.pluffy.AppHost.centre;
import static com.obdalio.pluffy.AppHost.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A setting written as the Settings screen writes it changes the running scene on its next frame. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class LiveSettingsTest {
    MainActivity activity;
    Pluffy scene;
    float width;
    float height;

    @Before
    public void start() throws Exception {
        activity = AppHost.launch();
        scene = AppHost.scene(activity);
        frame(scene);
        width = scene.getWidth();
        height = scene.getHeight();
    }

    @Test
    public void valentineThemeDrawsItsBackgroundHeartsAndCap() {
        AppHost.settings().edit().putString("themekey", "Valentine Theme").commit();
        Bitmap frame = frame(scene);
        // Just inside the top-right corner, where the theme's background shows.
        assertEquals(Color.parseColor("#880E4F"), frame.getPixel((int) width - 2, 2));
        assertEquals(Color.parseColor("#FF2D55"), centre(scene.star));
        assertEquals("c4", scene.caps);
        // The cap's left edge is at x 0 and its top at height/9.4; its centre pixel is sampled.
        assertEquals(Color.parseColor("#E91E63"),
                frame.getPixel(scene.cap.getWidth() / 2, (int) (height / 9.4) + scene.cap.getHeight() / 2));
    }

    @Test
    public void gogglesChoiceDrawsThoseGoggles() {
        AppHost.settings().edit().putString("gogals", "g1").commit();
        Bitmap frame = frame(scene);
        // The goggles' left edge is at width/6.989 and their top at height/2.9; at 540 px wide
        // that x is 77 px after truncation.
        assertEquals(Color.parseColor("#00BCD4"), frame.getPixel((int) (width / 6.989) + scene.gogals.getWidth() / 2,
                (int) (height / 2.9) + scene.gogals.getHeight() / 2));
    }

    @Test
    public void eyeColourChangesTheEyes() {
        AppHost.settings().edit().putString("eye", "Red").commit();
        frame(scene);
        assertEquals(Color.parseColor("#D50000"), centre(scene.eye));
    }

    @Test
    public void towelNoneDrawsNoTowel() {
        int x = 10;
        // Near the left edge, below height/1.6 by width/7 (77 px at 540 wide), where the towel is
        // drawn by default.
        int y = (int) (height / 1.6 + width / 7);
        assertEquals(Color.parseColor("#2ECC71"), frame(scene).getPixel(x, y));
        // With towelk set to none, that pixel must no longer be the towel colour.
        AppHost.settings().edit().putString("towelk", "none").commit();
        assertNotEquals(Color.parseColor("#2ECC71"), frame(scene).getPixel(x, y));
    }

    @Test
    public void doubleTapOffIgnoresDoubleTaps() {
        // doubletap is a boolean setting; false makes the scene ignore double taps.
        AppHost.settings().edit().putBoolean("doubletap", false).commit();
        frame(scene);
        CharacterTest.doubleTap(activity);
        frame(scene);
        assertEquals(0, scene.doubletapaction);
        assertFalse(scene.mp1.isPlaying());
    }
}
