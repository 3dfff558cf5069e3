/*
 * Called from the interstitial listener's a(), after the next ad is requested.
 */
package app.ads.loader;

public interface AdDisplayCallback {
    void onAdDismissed();
}
