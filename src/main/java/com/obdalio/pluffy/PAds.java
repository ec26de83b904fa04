/*
 * Fetches ad and version data for this app from a web service and acts on it. loadAds posts the
 * package name through a shared Volley queue, and the response goes to showJson. showJson parses a
 * "json" array into static fields; for entries aimed at this package it either builds an ad dialog
 * through showDialog or compares versions to post an update notification or flag a required
 * update. When that flag is set, showJson starts rating through PRateShareETC and finishes the
 * calling activity. The dialog appears once Picasso loads its image, either at once or later
 * through showAppDialog, depending on the isShowWhenReady flag set by loadAds.
 */
package com.obdalio.pluffy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import obdalio.default_package.PRateShareETC;
import obdalio.preference.PSharedPreference;

public class PAds {
    /**
     * Each of these holds the values of the last entry parsed by showJson, so a later entry in the
     * same array overwrites an earlier one.
     */
    public static String TARGET_PACKAGE = null;
    public static String NAME = null;
    public static String DESC = null;
    public static String PACKAGE = null;
    public static String ISSHOW = null;
    public static String VERSION;
    /**
     * Set true once an entry has been fully read; the finally block of showJson checks the forced
     * update only when it is true.
     */
    static boolean isValidJSON = false;
    /**
     * True only after the ad image has loaded; showAppDialog reads it and clears it.
     */
    public static boolean isDialogReady = false;
    public static String IMAGE = null;
    /**
     * Prepared by showDialog, then turned into the dialog cd either in the Picasso callback or in
     * showAppDialog.
     */
    static AlertDialog.Builder cb;
    /**
     * True shows the dialog as soon as its image loads; false holds it until showAppDialog is
     * called.
     */
    static boolean isShowWhenReady = true;

    /**
     * Queues the request and returns at once; every result arrives later in showJson through the
     * Volley callback.
     */
    public static void loadAds(final Context context, boolean isShowWhenready) {
        // Cleared first so that showAppDialog cannot show a dialog left from an earlier load while
        // this one is pending.
        isDialogReady = false;
        isShowWhenReady = isShowWhenready;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://ads-service.example/webservice_files/appview_for_ads.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Response", "" + response);

                        showJson(response, context);
                    }
                },
                new Response.ErrorListener() {
                    // Does nothing, so a failed request leaves isDialogReady false and skips the
                    // dialog, the notification and the version check.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // The POST form carries only this app's package name, and the service picks its
                // entries from that.
                Map<String, String> params = new HashMap<String, String>();

                params.put("PACKAGE", context.getPackageName());
                return params;
            }
        };

        // Created once and then reused; using the application context keeps the queue from holding
        // on to the calling activity.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        requestQueue.add(stringRequest);
    }

    static RequestQueue requestQueue;
    static AlertDialog cd;

    /**
     * Expects an object with a "json" array of entries that hold the string fields read below; bad
     * JSON, a missing field or any other exception lands in the catch.
     */
    public static void showJson(String json, Context context) {
        try {


            JSONObject jobject = new JSONObject(json);
            JSONArray jarray = jobject.getJSONArray("json");


            // Entries are handled in order, and each one that matches this package can rebuild the
            // dialog and rerun the version check.
            for (int i = 0; i < jarray.length(); i++) {
                TARGET_PACKAGE = jarray.getJSONObject(i).getString("TARGET_PACKAGE");

                NAME = jarray.getJSONObject(i).getString("NAME");
                DESC = jarray.getJSONObject(i).getString("DES");
                PACKAGE = jarray.getJSONObject(i).getString("PACKAGE");
                IMAGE = jarray.getJSONObject(i).getString("IMAGE");
                ISSHOW = jarray.getJSONObject(i).getString("ISSHOW");
                VERSION = jarray.getJSONObject(i).getString("VERSION");
                IMAGE = IMAGE.replace("\"", "");
                isValidJSON = true;

                // An ad is shown only when ISSHOW is exactly "1" and the entry targets this
                // package.
                if (ISSHOW.equals("1") && TARGET_PACKAGE.equals(context.getPackageName()))
                    showDialog(context, NAME, DESC, PACKAGE, IMAGE);


                if (TARGET_PACKAGE.equals(context.getPackageName())) {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                    String version = pInfo.versionName;
                    // Stays null when versionName has no dot, so the comparison below fails and
                    // the update is flagged as required.
                    String temp_version_app = null;

                    // Only the major version decides whether an update is forced
                    if (version.contains("."))
                        temp_version_app = version.substring(0, version.indexOf("."));
                    // If VERSION has no dot, indexOf gives -1, substring throws, and the catch
                    // clears isValidJSON.
                    String temp_VERSION_web = VERSION.substring(0, VERSION.indexOf("."));


                    // Example: app "2.3" and web "2.5" both give "2", so no update is forced, but
                    // a notification is posted because the full strings differ; web "3.0" gives
                    // "3" and takes the else branch.
                    if (temp_VERSION_web.equals(temp_version_app)) {
                        PSharedPreference.setBoolean(context, "ISREQUPDATE", false);
                        PSharedPreference.setString(context, "VER", VERSION);

                        if (!version.equals(VERSION)) {
                            NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle(context.getResources().getString(R.string.app_name))
                                    .setContentText("Update app to Version " + VERSION);

                            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);


                            // Tapping the notification opens the store page for this package;
                            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with request
                            // code 0 instead of making a new one.
                            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, goToMarket, PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.setContentIntent(contentIntent);
                            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Uses the fixed id 0, so a later notification replaces the earlier
                            // one instead of stacking.
                            nm.notify(0, builder.build());
                        }
                    } else {
                        Log.e("vERSION", "WEB=" + VERSION + "  app=" + version);
                        Toast.makeText(context, "Please Update App", Toast.LENGTH_SHORT).show();

                        // The flag persists, so the finally block below reads it, and it stays set
                        // until a later response matches the major version.
                        PSharedPreference.setBoolean(context, "ISREQUPDATE", true);

                    }


                }


            }
        } catch (Exception e) {
            // Clearing the flag here keeps the finally block from forcing an update after a failed
            // parse.
            isValidJSON = false;
        } finally {
            // Runs after success and failure alike; the stored ISREQUPDATE value may come from
            // this call or from an earlier one.
            if (isValidJSON) {
                Log.e("Json = ", "Ready");
                if (PSharedPreference.getBoolean(context, "ISREQUPDATE", false)) {

                    // The context must be an Activity here or the cast throws; the user is sent to
                    // rating and then the activity closes.
                    PRateShareETC.rate(context);
                    ((Activity) context).finish();

                }
            }
        }
    }

    /**
     * Builds the dialog layout in code and starts the image load; the dialog itself is created
     * only once the image arrives. PACKAGE_NAME is either a web address or a store package id.
     */
    public static void showDialog(final Context context, String Title, String Description, final String PACKAGE_NAME, String URL_of_Image) {
        Typeface t = Typeface.createFromAsset(context.getAssets(), "obdalio_lib.otf");
        TextView tvT = new TextView(context);
        tvT.setText(Title);
        tvT.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvT.setGravity(Gravity.CENTER);
        tvT.setPadding(0, 0, 0, 10);
        tvT.setTextSize(25);
        tvT.setTextColor(Color.parseColor("#222222"));


        TextView tvD = new TextView(context);
        tvD.setText(Description);
        tvD.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvD.setGravity(Gravity.CENTER);
        tvD.setPadding(12, 10, 10, 12);
        tvD.setTextSize(18);
        tvD.setTextColor(Color.parseColor("#333333"));


        TextView close = new TextView(context);
        ViewGroup.LayoutParams closeparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        close.setGravity(Gravity.RIGHT);
        close.setPadding(5, 5, 5, 10);
        close.setText("*");
        close.setTextColor(Color.BLACK);

        close.setTypeface(t, Typeface.BOLD);

        close.setTextSize(22);

        close.setLayoutParams(closeparams);


        // The dialog is not cancelable, so this label and the link below are the only ways to
        // close it.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cd.dismiss();
            }
        });


        final ImageView i1 = new ImageView(context);
        i1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        TextView link = new TextView(context);
        link.setBackgroundColor(Color.GRAY);
        link.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        link.setGravity(Gravity.CENTER);
        link.setPadding(20, 16, 16, 20);
        link.setTextSize(22);
        link.setTextColor(Color.WHITE);
        link.setText("2 View");
        link.setTypeface(t);


        final ScrollView s = new ScrollView(context);
        LinearLayout linear = new LinearLayout(context);


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linear.setLayoutParams(lp);
        linear.setBackgroundColor(Color.WHITE);

        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setPadding(5, 5, 5, 5);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any value that contains "http" is opened as a web link; any other value is
                // treated as a package id.
                if (PACKAGE_NAME.contains("http")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PACKAGE_NAME));
                    context.startActivity(browserIntent);
                } else {
                    Uri uri = Uri.parse("market://details?id=" + PACKAGE_NAME);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // When no app handles the market scheme, the store's web page for the same id
                    // opens instead.
                    try {
                        context.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {

                        context.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_NAME)));
                    }
                }


                cd.dismiss();
            }
        });


        // The views stack from top to bottom: close label, title, image, description, link.
        linear.addView(close, 0);
        linear.addView(tvT, 1);
        linear.addView(i1, 2);
        linear.addView(tvD, 3);
        linear.addView(link, 4);

        s.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        s.addView(linear);

        cb = new AlertDialog.Builder(context);
        cb.setCancelable(false);
        cb.setView(s);

        // The dialog waits for the image: on success it is marked ready and, in show-when-ready
        // mode, shown at once.
        Picasso.with(context).load(Uri.parse(URL_of_Image)).into(i1, new Callback() {
            @Override
            public void onSuccess() {
                isDialogReady = true;
                if (isShowWhenReady) {
                    cd = cb.create();
                    cd.show();
                }
            }

            @Override
            public void onError() {
                // After a failed image load, neither this callback nor showAppDialog shows the
                // dialog.
                isDialogReady = false;
            }
        });



    }

    /**
     * Shows the held dialog only if its image has loaded and loadAds was called with
     * show-when-ready set to false; otherwise it does nothing.
     */
    public static void showAppDialog() {
        if (isDialogReady && !isShowWhenReady) {
            cd = cb.create();
            cd.show();
            // Cleared so that repeated calls cannot show the same dialog again until another load
            // succeeds.
            isDialogReady = false;
        }
    }
}
