package com.evmeza.wallpaper.callback;

/** What SetWallpaperHelper reports to the screen that called it, on the main thread. */
public interface WallpaperCallback {

    void onWallpaperSetSuccess();

    void onWallpaperSetFailure(String message);
}
