/*
 * Launches the app and draws the Pluffy scene once, checking that the view is portrait and that
 * expected colours sit at fixed points of the frame.
 */
package com.obdalio.pluffy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app starts into the character scene, which draws. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartTest {
    @Test
    public void launcherShowsTheCharacterSceneAndDrawsAFrame() throws Exception {
        Pluffy scene = AppHost.scene(AppHost.launch());
        // Portrait, as the w360dp-h640dp qualifier gives.
        assertTrue(scene.getWidth() > 0 && scene.getHeight() > scene.getWidth());

        Bitmap frame = AppHost.frame(scene);

        // The Happy New Year background (wholeback's 200,0 region) fills the corner, the body its middle.
        assertEquals(Color.parseColor("#0D47A1"), frame.getPixel(frame.getWidth() - 2, 2));
        // The body is sampled at the horizontal centre, a third of the width below the vertical
        // middle.
        assertEquals(Color.parseColor("#3FA9F5"), frame.getPixel(frame.getWidth() / 2, (int) (frame.getHeight() / 2.0f + frame.getWidth() / 3.0f)));
        // The exact centre must not be black, so something has been drawn there.
        assertNotEquals(Color.BLACK, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
    }
}
