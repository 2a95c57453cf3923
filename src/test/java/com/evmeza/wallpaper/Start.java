/*
 * Runs the app once under Robolectric and prints what the first screen shows. It registers the
 * androidx startup provider by hand so its initializers run, launches the launcher activity
 * through AppTestBase.launch, then idles the main looper before reading views. Output lists the
 * activity class, the text of each visible text view among five known ids, and the grid's entry
 * count.
 */
package com.evmeza.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the app under Robolectric, its host here (README): starts the manifest's providers'
 * part that Robolectric skips, opens the launcher activity and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The authority string is the one the provider is set up under here; the initializers it
        // runs must be ready before the activity starts.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.evmeza.wallpaper.androidx-startup");
        Activity activity = AppTestBase.launch(context).get();
        // Runs posted main-thread work, such as filling the grid, so the printed views reflect the
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Opened " + activity.getClass().getName());
        for (int id : new int[]{R.id.toolbar_title, R.id.txt_info, R.id.btn_auto_change_wallpaper, R.id.no_item_title, R.id.no_item_message}) {
            TextView view = activity.findViewById(id);
            // Hidden views are skipped, so only text a user would see is printed.
            if (view.isShown()) {
                System.out.println(view.getText());
            }
        }
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        System.out.println("Entries in the grid: " + recyclerView.getAdapter().getItemCount());
    }
}
