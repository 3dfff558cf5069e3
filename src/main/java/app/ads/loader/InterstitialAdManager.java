/*
 * Holds the single interstitial ad and decides when it may be shown. preload builds and loads the
 * ad only in ad mode 1. isReady then checks the mode, the time since the last display, network
 * access and the ad's own b() flag. setCallback shows the ad, and the listener's a() records the
 * display time, requests the next ad and calls the stored callback. The display interval is static
 * and AdConfigFetcher replaces it.
 */
package app.ads.loader;

import android.util.Log;

import app.util.RecorderUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dravelor.reyad.record.R;
import com.dravelor.reyad.record.view.App;

public class InterstitialAdManager {
    private static InterstitialAdManager instance;
    /**
     * Zero means no ad has been shown yet, which lets the first check pass without waiting.
     */
    private long lastDisplayTime;
    private InterstitialAd interstitial;
    private static long displayIntervalMs = 60000;  // 60 seconds

    private AdDisplayCallback callback;

    private InterstitialAdManager() {

    }

    public static InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    /**
     * With no ad object yet this starts a load and answers false, so a later call can succeed once
     * the ad exists.
     */
    private boolean canShow() {
        if (interstitial == null) {
            preload();
            return false;
        }
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - lastDisplayTime;
        Log.v("LAST_TIME", "DEFAULT_LAST_DISPLAY_TIME:" + displayIntervalMs);
        // With the default 60000 ms and a last display at 1,000,000, a check at 1,045,000 gives
        // diff 45000 and fails; at 1,060,000 it passes.
        boolean canShow = lastDisplayTime == 0 || diff >= displayIntervalMs;
        boolean isReady = RecorderUtils.isNetworkAvailable(App.getAppContext()) && interstitial!=null && interstitial.b();
        return isReady && canShow;
    }

    /**
     * The ad object is made once; after that, new requests come only from the a() callback.
     */
    private void loadAd() {
        if (interstitial == null) {
            interstitial = new InterstitialAd(App.getAppContext());
            interstitial.setAdUnitId(App.getAppContext().getString(R.string.ADMOB_INTERSTITIAL_ID));

            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);

            interstitial.setAdListener(new AdListener() {
                @Override
                public void I() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void c() {
                }

                @Override
                public void d() {
                }

                // Records the display time, loads the next ad and notifies the callback
                @Override
                public void a() {
                    try {
                        lastDisplayTime = System.currentTimeMillis();
                        if (interstitial != null) {
                            interstitial.loadAd(new AdRequest.Builder().build());
                        }
                        if (callback != null) {
                            callback.onAdDismissed();
                        }

                    } catch (Exception e) {
                    }
                }

                @Override
                public void e() {
                }
            });
        }
    }

    private void showAd() {
        if (interstitial != null) {
            interstitial.c();
        }
    }

    // Interstitials are only used when the ad mode is 1
    public void preload() {
        if (AdSettings.adMode == 1) {
            loadAd();
        }
    }

    public boolean isReady() {
        if (AdSettings.adMode != 1) {
            return false;
        }
        return canShow();
    }

    public void setDisplayInterval(long displayIntervalMs) {
        InterstitialAdManager.displayIntervalMs = displayIntervalMs;
    }

    /**
     * The ad is shown here without consulting isReady; the callback is stored first so that a()
     * can reach it.
     */
    public void setCallback(AdDisplayCallback callback) {
        this.callback = callback;
        if (AdSettings.adMode == 1) {
            showAd();
        }

    }

    /**
     * Drops only the reference; a later preload in mode 1 builds and loads a new ad.
     */
    public void release() {
        if (interstitial != null) {
            interstitial = null;
        }
    }
}
