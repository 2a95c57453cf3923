/*
 * Drives SetWallpaperHelper from a launched collection screen, with a callback that appends
 * "success" or "failure" to a shared list, then checks which screen's wallpaper changed, the
 * progress dialog and how many callbacks came. Each test gets its helper through helper(), which
 * also fills the activity field used later for file and intent checks. The onSuccess hook lets a
 * test run extra code inside the success callback. Tests wait for the first recorded result and
 * idle the Robolectric main looper to drain posted work before asserting.
 */
package com.evmeza.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.evmeza.wallpaper.callback.WallpaperCallback;
import com.evmeza.wallpaper.helper.SetWallpaperHelper;
import com.evmeza.wallpaper.util.DeviceChecker;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 10 to 13: a screen sets a wallpaper through SetWallpaperHelper with its own callback. */
public class SetWallpaperHelperTest extends AppTestBase {

    private final List<String> results = new ArrayList<>();
    private Activity activity;
    /**
     * No-op by default; one test swaps in helper.cleanup so cleanup runs from inside the success
     * callback.
     */
    private Runnable onSuccess = () -> { };

    /**
     * Must run before any test reads activity, since it stores the launched screen there.
     */
    private SetWallpaperHelper helper() throws Exception {
        activity = launchCollection();
        return new SetWallpaperHelper(activity, new WallpaperCallback() {
            @Override
            public void onWallpaperSetSuccess() {
                results.add("success");
                onSuccess.run();
            }

            @Override
            public void onWallpaperSetFailure(String message) {
                results.add("failure");
            }
        });
    }

    /**
     * An 8x8 bitmap filled with one colour, so a wallpaper can be checked by comparing it with
     * that colour.
     */
    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * getLatestDialog is null until a dialog has been created, so that case counts as not showing.
     */
    private static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void setWallpaperFromUrlSetsHomeReportsOnceAndClosesLater() throws Exception {
        helper().setWallpaper(SetWallpaperHelper.TARGET_HOME, url("ff0000"));
        waitFor(() -> !results.isEmpty());
        assertEquals(0xffff0000, wallpaperColor(WallpaperManager.FLAG_SYSTEM));
        // 0 here means the lock screen was left untouched by a home-only request.
        assertEquals(0, wallpaperColor(WallpaperManager.FLAG_LOCK));
        // The dialog is still up when the callback fires, so it closes some time after success is
        // reported.
        assertTrue(dialogShowing());
        waitFor(() -> !dialogShowing());
        assertFalse(dialogShowing());
        // Still one entry after the dialog closes, so success was reported exactly once.
        assertEquals(List.of("success"), results);
    }

    @Test
    public void failedDownloadReportsFailureAndClosesAtOnce() throws Exception {
        helper().setWallpaper(SetWallpaperHelper.TARGET_HOME, url("broken"));
        waitFor(() -> !results.isEmpty());
        // Draining the main looper runs any posted close before the check, so a dialog still left
        // showing would fail the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failure"), results);
        assertFalse(dialogShowing());
    }

    @Test
    public void lockTargetSetsLockScreenOnly() throws Exception {
        helper().setWallpaper(SetWallpaperHelper.TARGET_LOCK, url("00ff00"));
        waitFor(() -> !results.isEmpty());
        assertEquals(0xff00ff00, wallpaperColor(WallpaperManager.FLAG_LOCK));
        assertEquals(0, wallpaperColor(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void setBitmapWallpaperSetsBothScreensWithoutStalling() throws Exception {
        SetWallpaperHelper helper = helper();
        long start = System.currentTimeMillis();
        helper.setBitmapWallpaper(SetWallpaperHelper.TARGET_BOTH, solid(Color.BLUE));
        waitFor(() -> !results.isEmpty());
        // A 5000 ms bound catches a bitmap set that blocks instead of reporting promptly.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals(List.of("success"), results);
        assertEquals(Color.BLUE, wallpaperColor(WallpaperManager.FLAG_SYSTEM));
        assertEquals(Color.BLUE, wallpaperColor(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void aggressiveMakerGetsFileAndChooser() throws Exception {
        // With this maker the helper skips WallpaperManager (system wallpaper stays 0) and instead
        // saves a JPEG and opens a chooser.
        ShadowBuild.setManufacturer("Xiaomi");
        helper().setBitmapWallpaper(SetWallpaperHelper.TARGET_HOME, solid(Color.BLUE));
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of("success"), results);
        assertEquals(0, wallpaperColor(WallpaperManager.FLAG_SYSTEM));
        assertTrue(new File(activity.getExternalFilesDir(null), "images/temp_wallpaper.jpg").isFile());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ATTACH_DATA intent in its EXTRA_INTENT extra.
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The image is shared through the app's own content provider authority rather than as a
        // file path.
        assertTrue(attach.getData().toString().startsWith("content://com.evmeza.wallpaper.provider/"));
    }

    @Test
    public void makerCheckIgnoresCaseAndNamesOnlyKnownMakers() {
        // Upper-case "HUAWEI" still matches, so the comparison ignores case; "Google" is not in
        // the list.
        ShadowBuild.setManufacturer("HUAWEI");
        assertTrue(DeviceChecker.hasAggressiveOEMCustomization());
        ShadowBuild.setManufacturer("Google");
        assertFalse(DeviceChecker.hasAggressiveOEMCustomization());
    }

    @Test
    public void cleanupClosesTheShowingDialog() throws Exception {
        SetWallpaperHelper helper = helper();
        helper.setWallpaper(SetWallpaperHelper.TARGET_HOME, url("ff0000"));
        // Idling lets the dialog appear while the download may still be running, so cleanup meets
        // a showing dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogShowing());
        helper.cleanup();
        assertFalse(dialogShowing());
    }

    @Test
    public void cleanupFromTheSuccessCallbackWhileAMessageIsQueued() throws Exception {
        SetWallpaperHelper helper = helper();
        onSuccess = helper::cleanup;
        helper.setBitmapWallpaper(SetWallpaperHelper.TARGET_HOME, solid(Color.BLUE));
        waitFor(() -> !results.isEmpty());
        // Drains messages that were queued before cleanup ran inside the callback; the test then
        // expects one success and no dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success"), results);
        assertFalse(dialogShowing());
    }
}
