/*
 * Every call reopens the private preference file named by PREFS_NAME through the given context.
 * Setters write one key and apply it in the background, and getBoolean falls back to its default
 * for an absent key.
 */
package obdalio.preference;

import android.content.Context;
import android.content.SharedPreferences;

/** Static access to the helper library's own preference file. */
public class PSharedPreference {
    /**
     * The tests read this file by the same literal name, so renaming it hides the values they
     * check.
     */
    private static final String PREFS_NAME = "obdalio_preference";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }
}
