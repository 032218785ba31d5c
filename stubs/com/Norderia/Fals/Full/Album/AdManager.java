package com.Norderia.Fals.Full.Album;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and hides the ad slot.
 */
final class AdManager {
    static void loadBannerAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void reloadAds() {
    }
}
