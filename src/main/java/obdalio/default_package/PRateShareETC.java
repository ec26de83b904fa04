package obdalio.default_package;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Store helpers: rate opens this app's page in the market. */
public class PRateShareETC {
    public static void rate(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName())));
    }
}
