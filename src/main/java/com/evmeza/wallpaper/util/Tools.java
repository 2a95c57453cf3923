/*
 * Static helpers for activities. The theme and the navigation bar colour follow the dark-theme
 * flag in SharedPref, the toolbar helper installs a Toolbar as the action bar, and postDelayed
 * runs a task on the main thread after a delay.
 */
package com.evmeza.wallpaper.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evmeza.wallpaper.R;
import com.evmeza.wallpaper.database.prefs.SharedPref;
import com.google.android.material.appbar.AppBarLayout;

public class Tools {

    /**
     * Applies the light or dark theme saved in SharedPref; call it before setContentView.
     */
    public static void getTheme(Activity activity) {
        activity.setTheme(new SharedPref(activity).getIsDarkTheme() ? R.style.AppThemeDark : R.style.AppTheme);
    }

    public static void setNavigation(Activity activity) {
        int color = new SharedPref(activity).getIsDarkTheme() ? R.color.color_dark_background : R.color.color_light_background;
        // The colour resource is chosen first and then resolved with ContextCompat against the
        // activity's current resources.
        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, color));
    }

    public static void setupToolbar(AppCompatActivity activity, AppBarLayout appBarLayout, Toolbar toolbar, String title, boolean showBackButton) {
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        // If getSupportActionBar returns null, the title and the up arrow are left unset instead
        // of failing.
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(showBackButton);
        }
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        // A Handler on the main looper runs the runnable on the UI thread, even when postDelayed
        // is called from another thread.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
