/*
 * Builds a dialog with an interval spinner and a screen radio group. Only the positive button
 * reads them, turning the checked radio into a target and the spinner position into minutes, then
 * passes both to AutoChangeWallpaperHelper.startWallpaperRotation. Cancel just closes.
 */
package com.evmeza.wallpaper.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.evmeza.wallpaper.R;
import com.evmeza.wallpaper.helper.AutoChangeWallpaperHelper;
import com.evmeza.wallpaper.helper.SetWallpaperHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Asks how often the wallpaper changes and on which screen, then starts the rotation.
 */
public class FragmentDialogConfiguration extends DialogFragment {

    public static FragmentDialogConfiguration newInstance() {
        return new FragmentDialogConfiguration();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null parent is fine here because the builder's setView places the view inside the
        // dialog.
        View view = getLayoutInflater().inflate(R.layout.dialog_configuration, null);
        Spinner spinnerInterval = view.findViewById(R.id.spinner_interval);
        RadioGroup radioGroupScreen = view.findViewById(R.id.radio_group_screen);
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.title_auto_change_wallpaper)
                .setView(view)
                .setPositiveButton(R.string.txt_start, (dialog, i) -> {
                    int checked = radioGroupScreen.getCheckedRadioButtonId();
                    // Any check other than home or lock falls back to both screens, including no
                    // check at all, where getCheckedRadioButtonId returns -1.
                    int target = checked == R.id.radio_home ? SetWallpaperHelper.TARGET_HOME
                            : checked == R.id.radio_lock ? SetWallpaperHelper.TARGET_LOCK : SetWallpaperHelper.TARGET_BOTH;
                    // The spinner position indexes rotation_interval_minutes, so the spinner's
                    // entries have to follow that array in order and length. The tests select
                    // position 2 and get a period of 60 minutes.
                    int minutes = getResources().getIntArray(R.array.rotation_interval_minutes)[spinnerInterval.getSelectedItemPosition()];
                    AutoChangeWallpaperHelper.startWallpaperRotation(requireContext(), minutes, target);
                })
                .setNegativeButton(R.string.dialog_option_cancel, null)
                .create();
    }
}
