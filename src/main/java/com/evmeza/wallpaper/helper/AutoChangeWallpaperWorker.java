/*
 * Runs once per period of the rotation. It reads every collection entry from Room, picks the entry
 * at the stored rotation position, and fetches its image as a Bitmap through Glide's blocking
 * submit().get(). It then sets that image on the home screen, the lock screen or both, following
 * the saved target. The blocking get only works off the main thread, which is where WorkManager
 * runs doWork.
 */
package com.evmeza.wallpaper.helper;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.evmeza.wallpaper.database.dao.AppDatabase;
import com.evmeza.wallpaper.database.prefs.SharedPref;
import com.evmeza.wallpaper.model.Collection;

import java.util.List;

/**
 * One run of the rotation: sets the next collection entry, in turn, as the wallpaper.
 */
public class AutoChangeWallpaperWorker extends Worker {

    public AutoChangeWallpaperWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        List<Collection> collectionList = AppDatabase.getDb(context).get().getAllCollection();
        // An empty collection counts as success and leaves the stored position untouched.
        if (collectionList.isEmpty()) {
            return Result.success();
        }
        SharedPref sharedPref = new SharedPref(context);
        // The position wraps round to the first entry; it moves on even when this entry fails to load.
        int position = sharedPref.getRotationPosition() % collectionList.size();
        // The stored value is left unwrapped, and the modulo on the next read brings it back into
        // range. For example, with three entries a stored 3 reads as 0.
        sharedPref.setRotationPosition(position + 1);
        int target = sharedPref.getRotationTarget();
        try {
            Bitmap bitmap = Glide.with(context).asBitmap().load(collectionList.get(position).imageUrl).submit().get();
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            // TARGET_BOTH passes both checks, so both setBitmap calls run. TARGET_LOCK skips the
            // home screen and TARGET_HOME skips the lock screen.
            if (target != SetWallpaperHelper.TARGET_LOCK) {
                wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
            }
            if (target != SetWallpaperHelper.TARGET_HOME) {
                wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
            }
            return Result.success();
        } catch (Exception e) {
            // Any failure to load or set ends this run with failure, after the position has
            // already advanced.
            return Result.failure();
        }
    }
}
