/*
 * Tests the Pluffy scene's reaction to touches by launching the app, sending events through
 * AppHost and then reading the scene's fields and the pixel colours of its bitmaps. The scene's
 * fields read here are the eye offsets tx, tx1 and ty, doubletapaction, mp1, issleep and sleepx.
 * The test draws each frame itself, and the waits are real time (Thread.sleep, currentTimeMillis).
 * The colour constants are the expected centre pixels of the mouth or eye bitmap in each state.
 */
package com.obdalio.pluffy;

import static com.obdalio.pluffy.AppHost.centre;
import static com.obdalio.pluffy.AppHost.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The character answers touches, double taps and idleness in the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class CharacterTest {
    /**
     * Each constant must equal the centre pixel of the bitmap that the scene draws for that state.
     */
    static final int TONGUE = Color.parseColor("#FF6FA8");
    static final int TEETH = Color.parseColor("#FFFFFF");
    static final int TALK = Color.parseColor("#E67E22");
    static final int SMILE = Color.parseColor("#F1C40F");
    static final int CLOSED_EYES = Color.parseColor("#1B3A57");

    static void doubleTap(MainActivity activity) {
        // Two down-up pairs at the same point, sent back to back, so the two downs fall well
        // inside 800 ms of each other.
        for (int i = 0; i < 2; i++) {
            AppHost.touch(activity, MotionEvent.ACTION_DOWN, 200, 400);
            AppHost.touch(activity, MotionEvent.ACTION_UP, 200, 400);
        }
    }

    /** Draws frames until the mouth shows colour, or until ms have passed since start. */
    static boolean mouthShows(Pluffy scene, int colour, long start, long ms) {
        // Polls by drawing, because only a frame updates the mouth. start is the tap time, so time
        // already spent counts against ms.
        while (System.currentTimeMillis() - start <= ms) {
            frame(scene);
            if (centre(scene.mouth) == colour) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void touchTurnsTheEyesTowardItsThirdAndTheyReturn() throws Exception {
        MainActivity activity = AppHost.launch();
        Pluffy scene = AppHost.scene(activity);
        frame(scene);
        // The expected eye shift is a fortieth of the width; at 360dp and hdpi the view is 540 px
        // wide, so the step is 13.5 px.
        float step = scene.getWidth() / 40f;

        // A touch in the top-left sixth, left of and above the centre, makes both x offsets and
        // the y offset -step.
        AppHost.touch(activity, MotionEvent.ACTION_DOWN, scene.getWidth() / 6f, scene.getHeight() / 6f);
        frame(scene);
        assertEquals(-step, scene.tx, 0.01);
        assertEquals(-step, scene.tx1, 0.01);
        assertEquals(-step, scene.ty, 0.01);

        // The sleep must outlast the time the eyes stay turned, or the zero checks fail.
        Thread.sleep(1250);
        frame(scene);
        assertEquals(0, scene.tx, 0.01);
        assertEquals(0, scene.tx1, 0.01);
        assertEquals(0, scene.ty, 0.01);

        // Later than a double tap's 800 ms.
        AppHost.touch(activity, MotionEvent.ACTION_DOWN, scene.getWidth() * 5 / 6f, scene.getHeight() * 5 / 6f);
        // The bottom-right sixth gives +step for tx and ty.
        frame(scene);
        assertEquals(step, scene.tx, 0.01);
        assertEquals(step, scene.ty, 0.01);
    }

    @Test
    public void doubleTapRunsEachEffectWithItsOwnSound() throws Exception {
        // Indexed by effect number; effects run 1 to 7, so index 0 is never read.
        int[] sounds = {0, R.raw.funny, R.raw.ilikeyou, R.raw.talkilike, R.raw.angry, R.raw.scray, R.raw.jump, R.raw.smile};
        for (int effect = 1; effect <= 7; effect++) {
            MainActivity activity = AppHost.launch();
            Pluffy scene = AppHost.scene(activity);
            frame(scene);
            final int chosen = effect;
            // Every nextInt returns the chosen effect whatever the bound, so the double tap picks
            // that effect.
            scene.r = new Random() {
                @Override
                public int nextInt(int bound) {
                    return chosen;
                }
            };
            // The player from before the tap must reach State.END, that is, be released, when the
            // effect's own sound takes its place.
            MediaPlayer replaced = scene.mp1;
            // Taken before the taps, so the timed checks measure from the tap.
            long tap = System.currentTimeMillis();
            doubleTap(activity);
            frame(scene);
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(replaced).getState());
            assertTrue("sound of effect " + effect, scene.mp1.isPlaying());
            assertEquals(DataSource.toDataSource("android.resource://com.obdalio.pluffy/" + sounds[effect]),
                    shadowOf(scene.mp1).getDataSource());

            float width = scene.getWidth();
            if (effect == 1) {
                assertEquals(TONGUE, centre(scene.mouth));
                // Effect 1 moves the eyes apart by a twentieth of the width each way: 27 px at 540
                // px wide.
                assertEquals(width / 20, scene.tx, 0.01);
                assertEquals(-width / 20, scene.tx1, 0.01);
            } else if (effect == 2) {
                // The talk mouth is polled rather than read once, and must appear within 1100 ms
                // of the tap.
                assertTrue(mouthShows(scene, TALK, tap, 1100));
            } else if (effect == 3) {
                // The longer talk still talks after the short one has ended.
                Thread.sleep(Math.max(0, tap + 1700 - System.currentTimeMillis()));
                // Effect 3 must still show the talk mouth somewhere between 1700 and 2100 ms after
                // the tap.
                assertTrue(mouthShows(scene, TALK, tap, 2100));
            } else if (effect == 4) {
                assertEquals(TEETH, centre(scene.mouth));
            } else if (effect == 5) {
                // Effect 5 sets sy inside the view height, and sy decreases on the next frame.
                float first = scene.sy;
                frame(scene);
                assertTrue(first < scene.getHeight() && scene.sy < first);
            } else if (effect == 6) {
                // bouncyy must be negative by the second frame after the tap.
                frame(scene);
                assertTrue(scene.bouncyy < 0);
            } else {
                assertEquals(SMILE, centre(scene.mouth));
            }
        }
    }

    @Test
    public void downsFurtherApartThan800msDoNothing() throws Exception {
        MainActivity activity = AppHost.launch();
        Pluffy scene = AppHost.scene(activity);
        frame(scene);
        AppHost.touch(activity, MotionEvent.ACTION_DOWN, 200, 400);
        // 850 ms is beyond the 800 ms window, so the second down starts a new first tap rather
        // than completing a double tap.
        Thread.sleep(850);
        AppHost.touch(activity, MotionEvent.ACTION_DOWN, 200, 400);
        frame(scene);
        assertEquals(0, scene.doubletapaction);
        assertFalse(scene.mp1.isPlaying());
    }

    @Test
    public void sleepsWithASleepTimeUntilTouched() throws Exception {
        // commit writes synchronously before launch, so the scene starts with this sleepkey value
        // and with the goggles set to none.
        AppHost.settings().edit().putString("sleepkey", "10000").putString("gogals", "none").commit();
        MainActivity activity = AppHost.launch();
        Pluffy scene = AppHost.scene(activity);
        Bitmap sleeping = null;
        // The checks assume the scene is asleep after four frames with this setting.
        for (int i = 0; i < 4; i++) {
            sleeping = frame(scene);
        }
        assertTrue(scene.issleep);
        assertTrue(scene.sleepx > 0);
        // The closed eyes are located where the scene places them: x at width/15 plus sleepx (36
        // px plus sleepx at 540 px wide), y at a third of the height, then the bitmap's centre.
        int eyesX = (int) (scene.getWidth() / 15f + scene.sleepx + scene.eyeclose.getWidth() / 2f);
        int eyesY = (int) (scene.getHeight() / 3f + scene.eyeclose.getHeight() / 2f);
        assertEquals(CLOSED_EYES, sleeping.getPixel(eyesX, eyesY));

        // Any touch must wake the scene and reset sleepx to 0.
        AppHost.touch(activity, MotionEvent.ACTION_DOWN, 200, 400);
        frame(scene);
        assertFalse(scene.issleep);
        assertEquals(0, scene.sleepx, 0);
    }
}
