/*
 * Base activity that sets the layout, initializes the mobile ads SDK, preloads the shared
 * interstitial and can fill a LinearLayout with a banner. setupActivity calls
 * AppCompatActivity.onCreate itself, so a subclass calls it with its layout resource in place of
 * super.onCreate.
 */
package app.ads.loader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.dravelor.reyad.record.R;

public abstract class BaseAdActivity extends AppCompatActivity {

    /**
     * Clearing the layout first means repeated calls leave a single banner. The layout is hidden
     * when loading fails and shown again when d() fires.
     */
    private void loadBannerAd(final LinearLayout layout) {
        layout.removeAllViews();
        AdView adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.ADMOB_BANNAR_ID));
        adView.setAdSize(AdSize.m);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                layout.setVisibility(View.GONE);
            }

            @Override
            public void d() {
                super.d();
                layout.setVisibility(View.VISIBLE);
            }
        });
        layout.addView(adView);
    }

    public void setupActivity(int layout, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        MobileAds.initialize(this,getString(R.string.APP_ID));
        InterstitialAdManager.getInstance().preload();
    }

    protected void addBanner(LinearLayout layout) {
        // A null layout is ignored, so screens without a banner slot can pass null.
        if (layout == null) return;
        loadBannerAd(layout);
    }

    public void openActivity(Class activity){
            startActivity(new Intent(this,activity));
    }
}
