package com.evmeza.wallpaper.util;

import android.os.Build;

public class DeviceChecker {

    /** Makers whose customised systems are known to ignore or reject WallpaperManager.setBitmap. */
    private static final String[] AGGRESSIVE_MANUFACTURERS = {"xiaomi", "huawei", "oppo", "vivo", "realme"};

    public static boolean hasAggressiveOEMCustomization() {
        for (String manufacturer : AGGRESSIVE_MANUFACTURERS) {
            if (manufacturer.equalsIgnoreCase(Build.MANUFACTURER)) {
                return true;
            }
        }
        return false;
    }
}
