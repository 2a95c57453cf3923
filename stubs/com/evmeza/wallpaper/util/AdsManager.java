// Stand-in for the ad network, which is not rebuilt here: it takes the flags it is given and shows no ad.
package com.evmeza.wallpaper.util;

import android.app.Activity;

public class AdsManager {

    public AdsManager(Activity activity) {
    }

    public void loadBannerAd(boolean isBannerEnabled) {
    }

    public void loadInterstitialAd(boolean isInterstitialEnabled, int interval) {
    }

    public void resumeBannerAd(boolean isBannerEnabled) {
    }

    public void destroyBannerAd() {
    }
}
