/*
 * Stand-in for Google Mobile Ads, which is not rebuilt here: a blank ad, no network.
 * Written from the app's calls, under the names the app uses.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static String appId;

    public static void initialize(Context context, String id) {
        appId = id;
    }
}
