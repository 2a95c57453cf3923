/*
 * Exercises the automatic rotation from start to finish. It covers the start button's entry check
 * and configuration dialog, scheduled runs driven by the test WorkManager, the worker called
 * directly on empty and broken collections, stopping through a confirmation dialog, and the status
 * text on screen and in the info dialog. Every served image is a single colour, so the colour read
 * back from the shadow WallpaperManager identifies which entry was set.
 */
package com.evmeza.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evmeza.wallpaper.activity.ActivityCollection;
import com.evmeza.wallpaper.helper.AutoChangeWallpaperHelper;
import com.evmeza.wallpaper.helper.AutoChangeWallpaperWorker;
import com.evmeza.wallpaper.helper.SetWallpaperHelper;
import com.google.android.material.button.MaterialButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Jobs 4 to 7: the automatic wallpaper rotation, started and stopped from the collection screen. */
public class RotationTest extends AppTestBase {

    private List<WorkInfo> workInfos() throws Exception {
        // Reads the unique work's WorkInfo list synchronously. The tests take entry 0 for its
        // period, id and state.
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(AutoChangeWallpaperHelper.WORK_NAME).get();
    }

    private String text(ActivityCollection activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startNeedsTwoEntriesThenDialogStartsWork() throws Exception {
        addEntry("ff0000");
        ActivityCollection activity = launchCollection();
        // With one entry, the tap only shows the requirements toast, and no fragment tagged
        // ConfigDialog is added.
        activity.findViewById(R.id.btn_auto_change_wallpaper).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.msg_collection_requirements), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ConfigDialog"));

        addEntry("00ff00");
        addEntry("0000ff");
        activity.findViewById(R.id.btn_auto_change_wallpaper).performClick();
        // With three entries, the same tap opens the configuration dialog under the tag
        // ConfigDialog.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ConfigDialog") != null);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ConfigDialog");
        ((Spinner) fragment.getDialog().findViewById(R.id.spinner_interval)).setSelection(2);
        ((RadioButton) fragment.getDialog().findViewById(R.id.radio_lock)).setChecked(true);
        // The dialog is confirmed with spinner position 2 and the lock radio checked. The
        // assertions below show that this position means 60 minutes.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        MaterialButton button = activity.findViewById(R.id.btn_auto_change_wallpaper);
        waitFor(() -> button.getText().toString().equals(activity.getString(R.string.msg_stop_auto_wallpaper_changer)));

        assertEquals(activity.getString(R.string.msg_stop_auto_wallpaper_changer), button.getText().toString());
        // 60 minutes gives a repeat interval of 60 × 60 × 1000 = 3,600,000 ms.
        assertEquals(60 * 60 * 1000L, workInfos().get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        // The status line joins the interval name for 60 minutes with the lock-screen string.
        assertEquals("Automatic wallpaper change is on: every hour, Lock screen.", text(activity, R.id.txt_info));
    }

    @Test
    public void eachRunSetsTheNextEntryWrappingRound() throws Exception {
        addEntry("ff0000");
        addEntry("00ff00");
        addEntry("0000ff");
        // The rotation is started directly with the lock target, so the home screen (FLAG_SYSTEM)
        // has to stay unset at the end.
        AutoChangeWallpaperHelper.startWallpaperRotation(context, 60, SetWallpaperHelper.TARGET_LOCK);
        UUID id = workInfos().get(0).getId();
        // The expected colours are opaque ARGB values: red, green, blue, then red again. They show
        // the stored position running 0, 1, 2 and then reading 3 as 0 with three entries.
        for (int expected : new int[]{0xffff0000, 0xff00ff00, 0xff0000ff, 0xffff0000}) {
            waitFor(() -> wallpaperColor(WallpaperManager.FLAG_LOCK) == expected);
            assertEquals(expected, wallpaperColor(WallpaperManager.FLAG_LOCK));
            // Marking the period delay as met makes the test driver run the worker again,
            // producing the next colour.
            WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(id);
        }
        assertEquals(0, wallpaperColor(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void runWithoutEntriesOrWithAFailedLoadChangesNothing() throws Exception {
        AutoChangeWallpaperWorker worker = TestListenableWorkerBuilder.from(context, AutoChangeWallpaperWorker.class).build();
        // With an empty collection the worker returns success without loading anything.
        assertEquals(ListenableWorker.Result.success(), doWork(worker));

        // "broken" is not six hex digits, so the server answers 404, the Glide load throws, and
        // the worker returns failure with neither screen set.
        addEntry("broken");
        assertEquals(ListenableWorker.Result.failure(), doWork(worker));
        assertEquals(0, wallpaperColor(WallpaperManager.FLAG_SYSTEM));
        assertEquals(0, wallpaperColor(WallpaperManager.FLAG_LOCK));
    }

    /** Runs the worker off the main thread, as WorkManager does. */
    private ListenableWorker.Result doWork(AutoChangeWallpaperWorker worker) throws Exception {
        // supplyAsync runs doWork on the common pool, keeping Glide's blocking get() off the main
        // thread while waitFor keeps the main looper moving.
        CompletableFuture<ListenableWorker.Result> result = CompletableFuture.supplyAsync(worker::doWork);
        waitFor(result::isDone);
        return result.get();
    }

    @Test
    public void stopAsksThenCancelsOnYesOnly() throws Exception {
        addEntry("ff0000");
        addEntry("00ff00");
        // The rotation is enqueued before launch, so the screen should open with the stop label
        // once it observes the work.
        AutoChangeWallpaperHelper.startWallpaperRotation(context, 15, SetWallpaperHelper.TARGET_HOME);
        ActivityCollection activity = launchCollection();
        MaterialButton button = activity.findViewById(R.id.btn_auto_change_wallpaper);
        waitFor(() -> button.getText().toString().equals(activity.getString(R.string.msg_stop_auto_wallpaper_changer)));

        button.performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Declining the confirmation leaves the work in an active state.
        assertTrue(AutoChangeWallpaperHelper.isRotationActive(workInfos()));

        button.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> button.getText().toString().equals(activity.getString(R.string.msg_start_auto_wallpaper_changer)));
        // After confirming, the unique work ends up CANCELLED and the button goes back to the
        // start label.
        assertEquals(WorkInfo.State.CANCELLED, workInfos().get(0).getState());
        assertEquals(activity.getString(R.string.msg_start_auto_wallpaper_changer), button.getText().toString());
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void infoIconShowsTheStatus() throws Exception {
        ActivityCollection activity = launchCollection();
        // The test waits until the status text is filled before tapping info, so the dialog shows
        // the state the screen has observed.
        waitFor(() -> !text(activity, R.id.txt_info).isEmpty());
        activity.findViewById(R.id.btn_info).performClick();
        assertEquals("Automatic wallpaper change is off.", dialogMessage());

        // The rotation is started while the screen is open, so the text updates through the
        // observed LiveData without a relaunch.
        AutoChangeWallpaperHelper.startWallpaperRotation(context, 15, SetWallpaperHelper.TARGET_BOTH);
        // 15 minutes with TARGET_BOTH produces this sentence, built from the interval name for 15
        // and the both-screens string.
        String on = "Automatic wallpaper change is on: every 15 minutes, Home and lock screen.";
        waitFor(() -> text(activity, R.id.txt_info).equals(on));
        activity.findViewById(R.id.btn_info).performClick();
        assertEquals(on, dialogMessage());
        assertEquals(on, text(activity, R.id.txt_info));
    }
}
