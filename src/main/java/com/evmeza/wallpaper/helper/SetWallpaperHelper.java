package com.evmeza.wallpaper.helper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.evmeza.wallpaper.R;
import com.evmeza.wallpaper.callback.WallpaperCallback;
import com.evmeza.wallpaper.util.DeviceChecker;
import com.evmeza.wallpaper.util.Material3ProgressDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles the core logic for setting an image as wallpaper using Glide.
 * The helper manages resource cleanup, shows a simulated progress dialog,
 * and closes the dialog with a delay, reporting the result through a callback.
 */
public class SetWallpaperHelper {

    private static final String TAG = "SetWallpaperHelper";

    public static final int TARGET_HOME = 1;
    public static final int TARGET_LOCK = 2;
    public static final int TARGET_BOTH = 3;

    private final Activity activity;
    /**
     * A single worker runs wallpaper requests one at a time, in the order they were submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * All dialog and callback work is posted here, so it runs on the UI thread.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final WallpaperCallback callback;

    // Material3ProgressDialog instance
    private Material3ProgressDialog progressDialog;

    // Simulation variables
    private Runnable progressUpdateRunnable;
    private Runnable dismissRunnable; // Runnable untuk penundaan penutupan dialog
    private static final long DISMISS_DELAY_MS = 500; // Durasi penundaan penutupan dialog
    private volatile int currentSimulatedProgress = 0;
    private volatile int targetProgress = 0;
    private final int PROGRESS_RATE_MS = 20;

    public SetWallpaperHelper(Activity activity, WallpaperCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    private boolean isActivityAlive() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Pembersihan (teardown) semua task dan referensi terkait Activity.
     * Memastikan dialog ditutup dengan aman (menyebabkan WindowLeaked tidak terjadi).
     */
    public void cleanup() {
        // Stops both pending runnables before dismissing, so neither can touch the dialog after
        // teardown. The progress fields are then reset for the next run.
        if (progressUpdateRunnable != null) {
            mainThreadHandler.removeCallbacks(progressUpdateRunnable); // Hentikan simulasi progress
            progressUpdateRunnable = null;
        }

        if (dismissRunnable != null) { // Hentikan penundaan penutupan dialog
            mainThreadHandler.removeCallbacks(dismissRunnable);
            dismissRunnable = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "Error during cleanup dismiss (WindowLeaked?): " + e.getMessage());
            }
        }
        progressDialog = null;

        currentSimulatedProgress = 0;
        targetProgress = 0;
    }

    // --- Public API Method ---

    /**
     * Sets the wallpaper from a URL (Glide handles the download).
     */
    public void setWallpaper(final int target, final String imageUrl) {
        // Returns without showing a dialog or invoking the callback.
        if (!isActivityAlive()) return;
        showProgress(activity.getString(R.string.txt_applying_wallpaper));
        downloadBitmapWithGlide(imageUrl, target, getTargetName(target));
    }

    /**
     * Sets the wallpaper from a pre-loaded Bitmap.
     * @param target The target screen (TARGET_HOME, TARGET_LOCK, TARGET_BOTH).
     * @param bitmap The preloaded Bitmap object.
     */
    public void setBitmapWallpaper(final int target, final Bitmap bitmap) {
        if (!isActivityAlive()) return;
        showProgress(activity.getString(R.string.txt_applying_wallpaper));
        // Starts the 0 to 10 step that the worker waits for first, once the dialog shows.
        mainThreadHandler.post(() -> startProgressSimulation(10, activity.getString(R.string.txt_preparing_image)));
        executeSetWallpaper(bitmap, target, getTargetName(target));
    }

    private String getTargetName(int target) {
        if (target == TARGET_HOME) {
            return activity.getString(R.string.txt_set_as_home_screen);
        } else if (target == TARGET_LOCK) {
            return activity.getString(R.string.txt_set_as_lock_screen);
        } else if (target == TARGET_BOTH) {
            return activity.getString(R.string.txt_set_both_screen);
        } else {
            // This label is used for unknown target values, which executeSetWallpaper applies to
            // both screens.
            return "Wallpaper";
        }
    }

    // --- Download Logic (Glide) ---
    private void downloadBitmapWithGlide(final String imageUrl, final int target, final String targetName) {
        // Loading through the application context keeps the request from being cleared with this
        // activity's lifecycle.
        Glide.with(activity.getApplicationContext())
                .asBitmap()
                .load(imageUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // This starts the 0 to 10 step that the worker waits for first, about 200
                        // ms at 20 ms per step.
                        startProgressSimulation(10, activity.getString(R.string.txt_preparing_image));
                        executeSetWallpaper(resource, target, targetName);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // Menutup dialog segera saat error download
                        dismissProgress(true);
                        mainThreadHandler.post(() -> callback.onWallpaperSetFailure("Failed to download image from URL."));
                    }
                });
    }

    // --- Progress Dialog UI Management ---

    private void showProgress(final String title) {
        mainThreadHandler.post(() -> {
            if (!isActivityAlive()) return;

            // Batalkan penundaan penutupan yang mungkin aktif
            if (dismissRunnable != null) {
                mainThreadHandler.removeCallbacks(dismissRunnable);
            }

            progressDialog = new Material3ProgressDialog(activity, title);
            progressDialog.setCancelable(false);

            if (isActivityAlive()) {
                // The counters restart at 0 for each run, so the first simulation counts up from
                // zero.
                currentSimulatedProgress = 0;
                targetProgress = 0;
                progressDialog.show();
            }
        });
    }

    private void dismissProgress() {
        dismissProgress(false); // Memanggil dengan delay secara default
    }

    private void dismissProgress(final boolean isImmediateClose) {
        mainThreadHandler.post(() -> {
            // Does nothing when no dialog is showing, so repeated dismiss calls are harmless.
            if (progressDialog != null && progressDialog.isShowing()) {

                // Batalkan tugas penundaan yang mungkin sudah berjalan
                if (dismissRunnable != null) {
                    mainThreadHandler.removeCallbacks(dismissRunnable);
                    dismissRunnable = null;
                }

                // Jika ini BUKAN penutupan segera, dan Activity masih hidup, gunakan delay
                if (!isImmediateClose && isActivityAlive()) {
                    // The 500 ms delay keeps the success state visible before the dialog closes.
                    dismissRunnable = () -> {
                        cleanupDialogAndReference();
                        dismissRunnable = null; // Bersihkan referensi setelah dieksekusi
                    };
                    // Jalankan tugas penutupan dialog setelah DISMISS_DELAY_MS (500ms)
                    mainThreadHandler.postDelayed(dismissRunnable, DISMISS_DELAY_MS);

                } else {
                    // Tutup dialog segera jika Activity sudah mati,
                    // atau jika kita dipaksa (isImmediateClose=true) menutupnya segera (error case).
                    cleanupDialogAndReference();
                }
            }
        });
    }

    private void cleanupDialogAndReference() {
        // The reference is cleared even when the dialog is not dismissed because the activity is
        // ending.
        if (progressDialog != null && progressDialog.isShowing()) {
            // Cek keamanan sebelum dismiss untuk menghindari IllegalArgumentException
            if (isActivityAlive()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Dismiss crash avoided: " + e.getMessage());
                }
            }
        }
        progressDialog = null;
    }

    // --- Progress Simulation Utility ---
    private void startProgressSimulation(int targetPercent, final String message) {
        // The fields below are changed on the main thread only.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainThreadHandler.post(() -> startProgressSimulation(targetPercent, message));
            return;
        }
        // If the dialog is not showing yet, no animation starts. A following wait then returns
        // only after its 5000 ms timeout.
        if (!isActivityAlive() || progressDialog == null || !progressDialog.isShowing()) return;

        this.targetProgress = targetPercent;
        final Material3ProgressDialog dialog = progressDialog;
        mainThreadHandler.post(() -> dialog.setMessage(message));

        // Removing the earlier loop keeps a single animation running, so a new target never gets
        // two loops stepping the same counter.
        if (progressUpdateRunnable != null) {
            mainThreadHandler.removeCallbacks(progressUpdateRunnable);
        }

        // Moves one step toward targetProgress every PROGRESS_RATE_MS, in either direction. For
        // example, going from 40 to 80 takes 40 steps of 20 ms, about 800 ms. The loop stops and
        // clears its reference once the values are equal, or quietly when the dialog or activity
        // is gone.
        progressUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                if (isActivityAlive() && progressDialog != null && progressDialog.isShowing()) {
                    if (currentSimulatedProgress < targetProgress) {
                        currentSimulatedProgress++;
                        mainThreadHandler.postDelayed(this, PROGRESS_RATE_MS);
                    } else if (currentSimulatedProgress > targetProgress) {
                        currentSimulatedProgress--;
                        mainThreadHandler.postDelayed(this, PROGRESS_RATE_MS);
                    } else {
                        progressUpdateRunnable = null;
                    }
                }
            }
        };
        mainThreadHandler.post(progressUpdateRunnable);
    }

    // Metode busy-wait
    private void waitUntilProgressReached(int expectedProgress) {
        long startTime = System.currentTimeMillis();
        long timeout = 5000;

        while (currentSimulatedProgress < expectedProgress) {
            if (System.currentTimeMillis() - startTime >= timeout) {
                break;
            }
            try {
                Thread.sleep(PROGRESS_RATE_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    // --- Core Wallpaper Setting Logic ---
    private void executeSetWallpaper(final Bitmap bitmap, final int target, String targetName) {
        executorService.execute(() -> {

            // Cek terlebih dahulu apakah perangkat membutuhkan Intent.
            if (DeviceChecker.hasAggressiveOEMCustomization()) {
                // Asumsi: bitmap sudah di-load, lompat langsung ke 30% untuk Intent
                Log.w(TAG, "Device detected as aggressive OEM. Bypassing setBitmap() and using Intent directly.");
                startProgressSimulation(30, activity.getString(R.string.txt_applying_to_system));
                waitUntilProgressReached(30);
                startSetWallpaperIntent(bitmap);
                return; // Hentikan di sini, jangan coba setBitmap()
            }

            // This stays true unless setBitmap returns a positive result, so any exception leads
            // to the intent fallback.
            boolean needsIntentFallback = true;
            final int SUCCESS_PROGRESS = 100;

            try {
                // Fase 1: Tunggu 10%, lalu pindah ke 30% dan tunggu selesai
                waitUntilProgressReached(10);
                startProgressSimulation(30, activity.getString(R.string.txt_applying_to_system));

                WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
                waitUntilProgressReached(30);
                // A 0 default means failure if neither branch assigns a result.
                int result = 0;

                // Fase 2: Pindah ke 40% dan tunggu selesai (persiapan sebelum setBitmap)
                startProgressSimulation(40, activity.getString(R.string.txt_processing));
                waitUntilProgressReached(40);

                // From API 24, setBitmap returns a wallpaper id, with 0 meaning failure. Any
                // target other than HOME or LOCK sets both screens, and for both screens the
                // result reflects only the lock-screen call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (target == TARGET_HOME) {
                        result = wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                    } else if (target == TARGET_LOCK) {
                        result = wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                    } else {
                        wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                        result = wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                    }
                } else {
                    wallpaperManager.setBitmap(bitmap);
                    // Before API 24, setBitmap returns nothing, so success is assumed unless it
                    // throws.
                    result = 1;
                    mainThreadHandler.post(() -> Toast.makeText(
                            activity,
                            activity.getString(R.string.toast_old_android_warning),
                            Toast.LENGTH_LONG
                    ).show());
                }

                // Fase 3: Pindah ke 80%
                startProgressSimulation(80, activity.getString(R.string.txt_finalizing));

                if (result > 0) {
                    // setBitmap() SUKSES
                    needsIntentFallback = false;

                    // Tampilkan status 100% sebelum dismiss
                    waitUntilProgressReached(80);
                    // The 100% animation and the success callback run together on the main thread,
                    // before the delayed dismiss.
                    mainThreadHandler.post(() -> {
                        startProgressSimulation(SUCCESS_PROGRESS, activity.getString(R.string.txt_success));
                        callback.onWallpaperSetSuccess();
                    });

                } else {
                    // Hasil 0 (Gagal). Fase 4 (Fallback) akan dieksekusi.
                    Log.e(TAG, "Failed to set wallpaper (Result: 0).");
                }

            } catch (final IOException e) {
                Log.e(TAG, "Error setting wallpaper: " + e.getMessage());
                // needsIntentFallback tetap true, Fase 4 akan dieksekusi.
            } catch (final Exception e) {
                Log.e(TAG, "An unexpected error occurred: " + e.getMessage());
                // needsIntentFallback tetap true, Fase 4 akan dieksekusi.
            } finally {

                // On failure only the intent path reports a result to the caller.
                if (needsIntentFallback) {
                    // Fase 4: Lompat langsung ke 80% jika setBitmap() GAGAL, lalu panggil Intent.
                    startProgressSimulation(80, activity.getString(R.string.txt_launching_fallback));
                    waitUntilProgressReached(80);

                    // Luncurkan Intent SEKARANG. Dialog akan ditutup oleh startSetWallpaperIntent
                    startSetWallpaperIntent(bitmap);
                } else {
                    // Jika sukses, tunggu hingga target progress tercapai lalu tutup dialog
                    int finalProgress = targetProgress > 0 ? targetProgress : SUCCESS_PROGRESS;
                    waitUntilProgressReached(finalProgress);
                    dismissProgress(); // Panggil metode delay untuk kasus sukses
                }
            }
        });
    }

    // --- Fallback Intent ---
    private Uri saveBitmapToCache(Bitmap bitmap) throws IOException {
        // Returns null instead of throwing when the activity is ending; the caller reports this as
        // a failure.
        if (!isActivityAlive()) return null;

        File baseDir = activity.getExternalFilesDir(null);
        if (baseDir == null) {
            throw new IOException("External Files directory is unavailable.");
        }
        File imagesFolder = new File(baseDir, "images");
        imagesFolder.mkdirs();

        // The file name is fixed, so each call overwrites the previous temporary image.
        File file = new File(imagesFolder, "temp_wallpaper.jpg");

        try (FileOutputStream stream = new FileOutputStream(file)) {
            // Quality 100 is the maximum that JPEG compression accepts.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
        }

        // The authority must match the provider declared for this package, otherwise getUriForFile
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
    }

    private void startSetWallpaperIntent(final Bitmap bitmap) {
        // Pastikan peluncuran Intent dilakukan di Main Thread
        mainThreadHandler.post(() -> {
            try {
                // 1. Simpan Bitmap dan dapatkan URI
                Uri uri = saveBitmapToCache(bitmap);

                if (uri == null) {
                    callback.onWallpaperSetFailure("Failed to create temporary URI for fallback.");
                    return;
                }

                // 2. Buat Intent dengan ACTION_ATTACH_DATA
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(uri, "image/*");
                // Lets the receiving app read the FileProvider content URI without storage
                // permission.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("mimeType", "image/*");

                // Success is reported as soon as the chooser opens, not when another app applies
                // the wallpaper.
                activity.startActivity(Intent.createChooser(intent, "Set Wallpaper With"));
                // Tampilkan Success
                callback.onWallpaperSetSuccess();

            } catch (Exception e) {
                // Tangani kegagalan Fallback Intent (IOException, IllegalArgument, dll)
                callback.onWallpaperSetFailure("Fallback Intent failed: " + e.getMessage());
            } finally {
                // Tutup dialog sekarang juga
                dismissProgress(true);
            }
        });
    }

    private void cleanupTempFile() {
        File baseDir = activity.getExternalFilesDir(null);
        if (baseDir != null) {
            // This path must stay identical to the one written in saveBitmapToCache.
            File file = new File(new File(baseDir, "images"), "temp_wallpaper.jpg");
            if (file.exists()) {
                file.delete();
                Log.d(TAG, "Temporary file deleted successfully.");
            }
        }
    }
}
