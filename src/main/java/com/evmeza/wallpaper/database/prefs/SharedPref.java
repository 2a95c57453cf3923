package com.evmeza.wallpaper.database.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.evmeza.wallpaper.helper.SetWallpaperHelper;

public class SharedPref {

    private final SharedPreferences sharedPreferences;

    public SharedPref(Context context) {
        sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public boolean getIsDarkTheme() {
        return sharedPreferences.getBoolean("dark_theme", false);
    }

    public int getWallpaperSpanCount() {
        return sharedPreferences.getInt("wallpaper_columns", 2);
    }

    /** Minutes between two changes of the automatic rotation. */
    public int getRotationInterval() {
        return sharedPreferences.getInt("rotation_interval", 60);
    }

    /** The screen the rotation sets: SetWallpaperHelper.TARGET_HOME, TARGET_LOCK or TARGET_BOTH. */
    public int getRotationTarget() {
        return sharedPreferences.getInt("rotation_target", SetWallpaperHelper.TARGET_BOTH);
    }

    public void setRotation(int interval, int target) {
        sharedPreferences.edit().putInt("rotation_interval", interval).putInt("rotation_target", target).apply();
    }

    /** Position in the collection of the entry that the next rotation run sets. */
    public int getRotationPosition() {
        return sharedPreferences.getInt("rotation_position", 0);
    }

    public void setRotationPosition(int position) {
        sharedPreferences.edit().putInt("rotation_position", position).apply();
    }
}
