/*
 * Stand-in for Google Mobile Ads, which is not rebuilt here: a blank ad, no network.
 * Written from the app's calls, under the names the app uses.
 */
package com.google.android.gms.ads;

/**
 * An ad's size in dp; m is the standard banner.
 */
public class AdSize {

    public static final AdSize m = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
