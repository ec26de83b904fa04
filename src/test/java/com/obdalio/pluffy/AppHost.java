/*
 * Static helpers shared by the Robolectric tests and the start run: launching MainActivity with
 * its sounds registered, finding the Pluffy view, drawing a view into a bitmap, sending touches
 * and polling the main looper. Tests launch through launch() rather than a bare buildActivity, so
 * ShadowMediaPlayer knows every raw sound before the scene prepares one. frame draws synchronously
 * on the caller's thread; tests call it again and again to make the scene draw frame after frame.
 */
package com.obdalio.pluffy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import adservice.AdService;

/** What Android does around the app in tests and in the start: sounds, launching, frames, touches, waiting. */
final class AppHost {
    private AppHost() {
    }

    /** Robolectric's MediaPlayer plays only sounds registered with it: the raw resources, 2 s each. */
    static void registerSounds() throws IllegalAccessException {
        // Reflection lists every field of R.raw, and getInt(null) reads each static resource id.
        // Each id forms the same android.resource URI that CharacterTest compares against the
        // players' data source.
        for (Field raw : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://com.obdalio.pluffy/" + raw.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
    }

    /** The ad service stand-in of stubs/, with the data and key pair that the build names. */
    static AdService adService() throws Exception {
        // All three system properties must be set; a missing one makes new File or toCharArray
        // throw NullPointerException.
        return new AdService(new File(System.getProperty("ads.data")),
                new File(System.getProperty("ads.keystore")), System.getProperty("ads.password").toCharArray());
    }

    /** The preferences that the Settings screen writes and the scene reads. */
    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Pluffy.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Launches the app as the launcher does. */
    static MainActivity launch() throws IllegalAccessException {
        registerSounds();
        // setup() takes the activity through create, start, resume and visible, so its content
        // view is attached when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Pluffy scene(Activity activity) {
        // MainActivity sets the Pluffy as its only content view, so it is child 0 of
        // android.R.id.content.
        return (Pluffy) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Draws one frame of the view (the scene, or a window's decor view) at its laid-out size. */
    static Bitmap frame(View view) {
        // The view must already be laid out; createBitmap throws for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with metaState 0. The event is dispatched
        // through the activity, so it reaches the view under the point as a real touch would.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        // Dispatch is synchronous, so the event can go back to the pool right away.
        event.recycle();
    }

    static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Runs the main looper until the condition holds, for at most timeoutMs of real time. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline is in real time. Each pass advances the main looper's clock by 50 ms, then
        // sleeps 20 ms so that background threads can progress.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Idling runs posted main-thread work, such as showing a dialog once a reply has
            // arrived.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return true;
    }
}
