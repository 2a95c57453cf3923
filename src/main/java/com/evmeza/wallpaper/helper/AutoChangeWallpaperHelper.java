/*
 * Manages the unique periodic work called WORK_NAME. Start saves the interval and target in
 * SharedPref and then enqueues AutoChangeWallpaperWorker, and stop cancels the work. Callers
 * observe the work's WorkInfo list through LiveData, check it with isRotationActive and turn it
 * into text with getCurrentStatusDescription. The status text reads the interval and target back
 * from SharedPref, so it describes the values from the last start.
 */
package com.evmeza.wallpaper.helper;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evmeza.wallpaper.R;
import com.evmeza.wallpaper.database.prefs.SharedPref;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts, stops and describes the periodic work that rotates the wallpaper through the collection.
 */
public class AutoChangeWallpaperHelper {

    public static final String WORK_NAME = "auto_change_wallpaper";

    /** Replaces an earlier rotation; minutes is at least 15, the shortest period WorkManager allows. */
    public static void startWallpaperRotation(Context context, int minutes, int target) {
        // Saving before enqueuing means the worker and the status text, which both read
        // SharedPref, already see the new target on the first run.
        new SharedPref(context).setRotation(minutes, target);
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(AutoChangeWallpaperWorker.class, minutes, TimeUnit.MINUTES).build();
        // CANCEL_AND_REENQUEUE cancels any schedule under the same name, so a second start
        // replaces the first instead of running alongside it.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, request);
    }

    public static LiveData<List<WorkInfo>> getWorkInfoLiveData(Context context) {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWorkLiveData(WORK_NAME);
    }

    public static boolean isRotationActive(List<WorkInfo> workInfoList) {
        if (workInfoList != null) {
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                // BLOCKED counts as active along with enqueued and running, while finished or
                // cancelled work does not. A null or empty list means off.
                if (state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING || state == WorkInfo.State.BLOCKED) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getCurrentStatusDescription(Context context, List<WorkInfo> workInfoList) {
        if (!isRotationActive(workInfoList)) {
            return context.getString(R.string.msg_auto_change_off);
        }
        SharedPref sharedPref = new SharedPref(context);
        int[] minutes = context.getResources().getIntArray(R.array.rotation_interval_minutes);
        String[] names = context.getResources().getStringArray(R.array.rotation_interval_names);
        int rotationInterval = sharedPref.getRotationInterval();
        // This fallback covers an interval that is not in the resource array, for example 45 gives
        // "45 min". A match replaces it with the name at the same index, and the loop does not
        // break, so a later match would win.
        String interval = rotationInterval + " min";
        for (int i = 0; i < minutes.length; i++) {
            if (minutes[i] == rotationInterval) {
                interval = names[i];
            }
        }
        int target = sharedPref.getRotationTarget();
        // Any target other than home or lock reads as both screens, matching the dialog's
        // fallback.
        String screen = context.getString(target == SetWallpaperHelper.TARGET_HOME ? R.string.txt_set_as_home_screen
                : target == SetWallpaperHelper.TARGET_LOCK ? R.string.txt_set_as_lock_screen : R.string.txt_set_both_screen);
        return context.getString(R.string.msg_auto_change_on, interval, screen);
    }

    public static void stopWallpaperRotation(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }
}
