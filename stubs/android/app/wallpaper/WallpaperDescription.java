// Stand-in for a host class of API 36 that Robolectric 4.18.1's ShadowWallpaperManager names and
// android-all 35 lacks: without it WallpaperManager fails with NoClassDefFoundError.
package android.app.wallpaper;

public final class WallpaperDescription {
}
