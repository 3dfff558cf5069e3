/*
 * Stand-in for Google Mobile Ads, which is not rebuilt here: a blank ad, no network.
 * Written from the app's calls, under the names the app uses: a() closed, c() opened, d() loaded,
 * e() left the app, I() clicked.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }

    public void I() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
