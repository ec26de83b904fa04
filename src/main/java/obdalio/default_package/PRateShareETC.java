/*
 * One static method builds a VIEW intent from the given context's own package name, so the listing
 * opened is always the running app's.
 */
package obdalio.default_package;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Store helpers: rate opens this app's page in the market, or on the store's web site without one. */
public class PRateShareETC {
    public static void rate(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // Runs only when the market URI has no handler; an exception from this second start
            // goes to the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }
}
