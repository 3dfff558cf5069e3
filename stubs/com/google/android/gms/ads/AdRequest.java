/*
 * Stand-in for Google Mobile Ads, which is not rebuilt here: a blank ad, no network.
 * Written from the app's calls, under the names the app uses.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AdRequest {

    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    /**
     * An ad loads only while the device is online; the listener, if any, hears which. Returns
     * whether it loaded.
     */
    boolean load(Context context, AdListener listener) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        boolean loaded = info != null && info.isConnected();
        if (listener != null) {
            if (loaded) {
                listener.d();
            } else {
                listener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
            }
        }
        return loaded;
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
