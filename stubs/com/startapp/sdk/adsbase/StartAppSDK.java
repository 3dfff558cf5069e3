/*
 * Stand-in for the StartApp SDK, which is not rebuilt here: no ads, no network.
 * Written from the app's calls, under the names the app uses.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {

    private static String appId;
    private static boolean testAds;

    public static void init(Context context, String id) {
        appId = id;
    }

    public static void setTestAdsEnabled(boolean enabled) {
        testAds = enabled;
    }
}
