/*
 * Reads ad settings from the private "ads_setting" preferences. When a key was never written, the
 * getter returns its default: the banner and interstitial flags are off and the interstitial
 * interval is 3.
 */
package com.evmeza.wallpaper.database.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AdsPref {

    private final SharedPreferences sharedPreferences;

    public AdsPref(Context context) {
        sharedPreferences = context.getSharedPreferences("ads_setting", Context.MODE_PRIVATE);
    }

    public boolean getIsBannerCategoryDetails() {
        return sharedPreferences.getBoolean("banner_category_details", false);
    }

    public boolean getIsInterstitialPostList() {
        return sharedPreferences.getBoolean("interstitial_post_list", false);
    }

    public int getInterstitialAdInterval() {
        return sharedPreferences.getInt("interstitial_ad_interval", 3);
    }
}
