/*
 * Robolectric tests of the ad flow that MainActivity starts. @Before starts a local HTTPS ad
 * server and @After stops it. Each test launches the app through AppHost and idles the main looper
 * until PAds shows its dialog or acts on a JSON reply. Helpers find a TextView by exact text
 * anywhere in a view tree, read the helper library's preference file, and build one reply entry.
 * Another helper leaves only the store web page resolvable, so the fallbacks can be checked. The
 * version tests pass JSON straight to PAds.showJson, without going through the server.
 */
package com.obdalio.pluffy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import adservice.AdService;

/** The ad dialog and the version check, against the ad service stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AdsTest {
    /**
     * The server answers a GET for any path with the file of that last name in its data folder, so
     * this URL loads ad.png from there.
     */
    static final String IMAGE = "https://ads-service.example/ad.png";
    AdService service;

    @Before
    public void startService() throws Exception {
        // Each server binds loopback port 443, so the @After stop must run before the next
        // @Before, or the bind fails.
        service = AppHost.adService();
    }

    @After
    public void stopService() {
        service.stop();
    }

    static Dialog shownDialog() throws InterruptedException {
        // The dialog appears only after work that ends after network replies. waitFor idles the
        // main looper while it waits, and gives up after 10 s.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog();
    }

    static TextView text(View view, String text) {
        // contentEquals compares character content, so any CharSequence with exactly this text
        // matches; a partial match does not.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Depth-first in child order. For a view that is not a ViewGroup the loop condition fails
        // at once, so a leaf that doesn't match returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static SharedPreferences helperPrefs() {
        // Same file name as PSharedPreference's PREFS_NAME, so this sees what the helper library
        // stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("obdalio_preference", Context.MODE_PRIVATE);
    }

    static String entry(String version, String isShow) {
        // One reply entry aimed at this app that advertises com.example.other; only VERSION and
        // ISSHOW vary. For example, entry("1.5", "0") ends in "ISSHOW":"0","VERSION":"1.5"}.
        return "{\"TARGET_PACKAGE\":\"com.obdalio.pluffy\",\"NAME\":\"N\",\"DES\":\"D\",\"PACKAGE\":\"com.example.other\","
                + "\"IMAGE\":\"" + IMAGE + "\",\"ISSHOW\":\"" + isShow + "\",\"VERSION\":\"" + version + "\"}";
    }

    /** No store app: market links don't open, and a browser opens the package's store web page, which this returns. */
    static String webStoreOnly(MainActivity activity, String packageName) {
        // With checkActivities(true), startActivity throws ActivityNotFoundException for an intent
        // that nothing resolves, which sends the code into its catch branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String page = "https://play.google.com/store/apps/details?id=" + packageName;
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        // Only this exact web-page intent resolves and market: still doesn't, so the code can
        // start nothing but this page. The setting lasts for the rest of the test.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        return page;
    }

    @Test
    public void startShowsTheServedAdOnceItsImageLoads() throws Exception {
        // The launch's own loadAds call asks the running server, which returns the ads.json
        // entries whose TARGET_PACKAGE is com.obdalio.pluffy.
        AppHost.launch();
        View content = shownDialog().getWindow().getDecorView();
        // The close mark, title, description and button must each be found verbatim somewhere in
        // the dialog.
        for (String shown : new String[] {"*", "Bouncy Blocks", "A puzzle game from the same maker. Tap 2 View to get it.", "2 View"}) {
            assertNotNull(shown, text(content, shown));
        }
        // The image is taken to be the third child of the column that holds the title. A drawable
        // there means the fetched image was set, so reordering that layout breaks this check.
        ViewGroup column = (ViewGroup) text(content, "Bouncy Blocks").getParent();
        assertNotNull(((ImageView) column.getChildAt(2)).getDrawable());
    }

    @Test
    public void dialogCloseMarkAndViewButton() throws Exception {
        MainActivity activity = AppHost.launch();
        Dialog dialog = shownDialog();
        // The close mark must dismiss the dialog without starting any activity.
        text(dialog.getWindow().getDecorView(), "*").performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A package name must become a market: link, while a URL passes through unchanged; either
        // button press also closes the dialog.
        String[][] cases = {{"com.example.other", "market://details?id=com.example.other"},
                {"http://example.org/app", "http://example.org/app"}};
        for (String[] c : cases) {
            // Called directly with the link target as the fourth argument, with no server reply
            // involved.
            PAds.showDialog(activity, "T", "D", c[0], IMAGE);
            dialog = shownDialog();
            text(dialog.getWindow().getDecorView(), "2 View").performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(c[1], opened.getDataString());
            assertFalse(dialog.isShowing());
        }

        // With no store app, the button opens the store's web page.
        String page = webStoreOnly(activity, "com.example.other");
        // The package's market link can't start now, so the only intent that can start is the web
        // page registered above.
        PAds.showDialog(activity, "T", "D", "com.example.other", IMAGE);
        text(shownDialog().getWindow().getDecorView(), "2 View").performClick();
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void deferredAdShowsOnceWhenAsked() throws Exception {
        MainActivity activity = AppHost.launch();
        Dialog first = shownDialog();
        // Dismissed so that the checks below can tell a new dialog from this one by identity.
        first.dismiss();

        // With false, loadAds only prepares the ad: isDialogReady becomes true, but the latest
        // dialog is still the first one.
        PAds.loadAds(activity, false);
        assertTrue(AppHost.waitFor(() -> PAds.isDialogReady, 10000));
        assertSame(first, ShadowDialog.getLatestDialog());

        // The first showAppDialog shows the prepared dialog; after it is dismissed, a second call
        // shows nothing new, so a prepared ad shows once.
        PAds.showAppDialog();
        Dialog deferred = ShadowDialog.getLatestDialog();
        assertTrue(deferred != first && deferred.isShowing());
        deferred.dismiss();
        PAds.showAppDialog();
        assertSame(deferred, ShadowDialog.getLatestDialog());
    }

    @Test
    public void versionRules() throws Exception {
        MainActivity activity = AppHost.launch();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // The same version: stored, nothing posted.
        PAds.showJson("{\"json\":[" + entry("1.0", "0") + "]}", activity);
        assertEquals("1.0", helperPrefs().getString("VER", null));
        assertEquals(0, shadowOf(notifications).size());

        // Another minor version: stored, and a notification that opens the market page.
        PAds.showJson("{\"json\":[" + entry("1.5", "0") + "]}", activity);
        assertEquals("1.5", helperPrefs().getString("VER", null));
        // Index 0 is the only notification so far, the one the 1.5 reply posted.
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Update app to Version 1.5", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's PendingIntent wraps a VIEW intent for this app's own market link.
        assertEquals("market://details?id=com.obdalio.pluffy", shadowOf(notice.contentIntent).getSavedIntent().getDataString());
        // A minor version difference leaves the activity running; only the forced update below
        // finishes it.
        assertFalse(activity.isFinishing());

        // Another major version: forced update.
        PAds.showJson("{\"json\":[" + entry("2.0", "0") + "]}", activity);
        // One showJson call shows the toast, stores ISREQUPDATE, opens the store and finishes the
        // activity.
        assertEquals("Please Update App", ShadowToast.getTextOfLatestToast());
        assertTrue(helperPrefs().getBoolean("ISREQUPDATE", false));
        assertEquals("market://details?id=com.obdalio.pluffy", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        // With no store app, the forced update opens the store's web page.
        String page = webStoreOnly(activity, "com.obdalio.pluffy");
        // Although the activity is already finishing, the same reply opens the store again, this
        // time through the web page.
        PAds.showJson("{\"json\":[" + entry("2.0", "0") + "]}", activity);
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void badResponsesAndNoServerChangeNothing() throws Exception {
        // Stopped before launch, so the launch's request finds nothing on port 443 and must fail
        // without effect.
        service.stop();
        MainActivity activity = AppHost.launch(); // its loadAds finds no server
        // An entry that would otherwise force an update (2.0, ISSHOW 1), minus its VERSION field;
        // its text ends in "ISSHOW":"1"}.
        String missingVersion = entry("2.0", "1").replace(",\"VERSION\":\"2.0\"", "");
        PAds.showJson("not json", activity);
        PAds.showJson("{\"json\":[" + missingVersion + "]}", activity);
        // A condition that never holds makes waitFor idle the looper for the full 2 s, so any work
        // that was posted runs before the checks.
        AppHost.waitFor(() -> false, 2000);

        // Neither bad input nor the failed request may show a dialog, store ISREQUPDATE or finish
        // the activity.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(helperPrefs().contains("ISREQUPDATE"));
        assertFalse(activity.isFinishing());
    }
}
