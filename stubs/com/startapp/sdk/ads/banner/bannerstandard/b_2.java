/*
 * Stand-in for the StartApp SDK, which is not rebuilt here: no ads, no network.
 * Written from the app's calls (ViewabilityTracker), under the names the app uses.
 */
package com.startapp.sdk.ads.banner.bannerstandard;

import app.ads.measurement.collector.ViewabilityCollector;

public class b_2 {

    private final ViewabilityCollector collector = new ViewabilityCollector();

    /** The collector for a tracking pass. */
    public ViewabilityCollector a() {
        return collector;
    }
}
