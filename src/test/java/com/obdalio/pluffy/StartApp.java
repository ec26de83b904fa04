/*
 * Keeps the ad server running for the whole run and stops it in finally, even if launch or drawing
 * throws. Twenty frames 30 ms apart let the scene animate before its window is saved. The ad
 * dialog is then awaited for up to 15 s, and if none shows this is only printed, not failed.
 */
package com.obdalio.pluffy;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import adservice.AdService;

/**
 * The start, not a test: boots the app from its launcher activity on a phone-sized screen, with
 * the ad service stand-in of stubs/ answering, lets the scene draw a few frames and writes a PNG
 * of each window shown into target/ (start-scene.png, start-ad-dialog.png).
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AdService ads = AppHost.adService();
        try {
            Activity activity = AppHost.launch();
            // The decor view covers the window background as well as the Pluffy content.
            View scene = activity.getWindow().getDecorView();
            for (int i = 0; i < 20; i++) {
                AppHost.frame(scene);
                Thread.sleep(30);
            }
            save(AppHost.frame(scene), "start-scene.png");
            if (AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null, 15000)) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A condition that never holds just idles the looper for 500 ms.
                AppHost.waitFor(() -> false, 500); // lets the image fade in
                save(AppHost.frame(dialog.getWindow().getDecorView()), "start-ad-dialog.png");
            } else {
                System.out.println("No ad dialog was shown.");
            }
        } finally {
            ads.stop();
        }
    }

    private static void save(Bitmap bitmap, String name) throws IOException {
        // If start.output is unset, the null parent is treated as absent and the file lands in the
        // working directory.
        File file = new File(System.getProperty("start.output"), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }
}
