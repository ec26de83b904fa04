/*
 * Starts the app: a Pluffy view becomes the activity's whole content, then PAds.loadAds runs for
 * this activity with true.
 */
package com.obdalio.pluffy;

import android.app.Activity;
import android.os.Bundle;

/** The launcher activity: shows the character scene and asks the ad service for this app's ad. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new Pluffy(this));
        PAds.loadAds(this, true);
    }
}
