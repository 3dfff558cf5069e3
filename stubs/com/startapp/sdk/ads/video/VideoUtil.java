/*
 * Stand-in for the StartApp SDK, which is not rebuilt here: no ads, no network.
 * Written from the app's calls (ViewabilityTracker), under the names the app uses. No ad views are
 * ever shown, so a pass finds none: every other view may cover an ad and is tracked.
 */
package com.startapp.sdk.ads.video;

import android.view.View;

import app.ads.viewability.ViewPosition;

import java.util.ArrayList;
import java.util.HashSet;

public class VideoUtil {

    private final HashSet<String> visibleAds = new HashSet<>();
    private final HashSet<String> hiddenAds = new HashSet<>();

    /** The keys of the ads shown in this pass. */
    public HashSet<String> a() {
        return visibleAds;
    }

    /** The keys of the ads that are open but not shown. */
    public HashSet<String> b() {
        return hiddenAds;
    }

    /** Starts a pass. */
    public void c() {
    }

    /** Ends a pass. */
    public void d() {
        visibleAds.clear();
        hiddenAds.clear();
    }

    /** An ad's view was met in the pass. */
    public void e() {
    }

    /** The key of the ad that the view shows, or null. */
    public String a(View view) {
        return null;
    }

    /** The keys of the ads that the view may cover, or null. */
    public ArrayList<String> b(View view) {
        return null;
    }

    public ViewPosition c(View view) {
        return ViewPosition.OBSTRUCTION_VIEW;
    }
}
