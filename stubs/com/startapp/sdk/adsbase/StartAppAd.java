/*
 * Stand-in for the StartApp SDK, which is not rebuilt here: no ads, no network.
 * Written from the app's calls, under the names the app uses.
 */
package com.startapp.sdk.adsbase;

import android.app.Activity;
import android.util.Log;

public class StartAppAd {

    /**
     * The back ad: with no ad to show, it only logs that one was asked for.
     */
    public static void onBackPressed(Activity activity) {
        Log.i("StartAppAd", "back ad for " + activity.getClass().getSimpleName());
    }
}
