/*
 * Drives the collection screen launched from the manifest through Robolectric. It checks the
 * theme, toolbar and grid column count taken from the "setting" preferences, the empty state,
 * reloading on resume, removal through a yes/no dialog, and that both the up arrow and system back
 * finish the activity. Entries are written straight into the database, so newly added rows appear
 * only after the screen reloads on resume.
 */
package com.evmeza.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.evmeza.wallpaper.activity.ActivityCollection;
import com.evmeza.wallpaper.database.dao.AppDatabase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1, 2, 3 and 8: the collection screen opened from the manifest's launcher entry. */
public class CollectionScreenTest extends AppTestBase {

    private int entries() {
        // Counts rows directly from Room, independent of what the adapter currently shows.
        return AppDatabase.getDb(context).get().getAllCollection().size();
    }

    @Test
    public void opensThemedWithGridThatReloadsOnResume() throws Exception {
        // commit writes synchronously, so the dark flag and the three columns are in place before
        // launch reads them.
        context.getSharedPreferences("setting", 0).edit().putBoolean("dark_theme", true).putInt("wallpaper_columns", 3).commit();
        addEntry("ff0000");
        addEntry("00ff00");
        ActivityController<? extends Activity> controller = launch();
        ActivityCollection activity = (ActivityCollection) controller.get();

        assertEquals("Collection", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // With the dark flag on, the info icon is tinted with the dark icon colour in SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.color_dark_icon), PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.btn_info)).getColorFilter());
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        // The stored wallpaper_columns value of 3 becomes the grid's span count.
        assertEquals(3, ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(2, recyclerView.getAdapter().getItemCount());

        addEntry("0000ff");
        // The row added after launch shows only after the pause/resume cycle, taking the count
        // from 2 to 3.
        controller.pause().resume();
        assertEquals(3, recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void emptyStateShowsOnlyWithoutEntries() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_not_found).getVisibility());
        assertEquals("Whoops", ((TextView) activity.findViewById(R.id.no_item_title)).getText().toString());
        assertEquals(activity.getString(R.string.msg_no_collection), ((TextView) activity.findViewById(R.id.no_item_message)).getText().toString());

        addEntry("ff0000");
        controller.pause().resume();
        // One entry after resume is enough to hide the empty-state layout.
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_not_found).getVisibility());
    }

    @Test
    public void removeControlDeletesOnYesOnly() throws Exception {
        addEntry("ff0000");
        addEntry("00ff00");
        ActivityCollection activity = launchCollection();
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        // Child views exist only after layout has bound the rows, so the test waits for both
        // before clicking.
        waitFor(() -> recyclerView.getChildCount() == 2);

        recyclerView.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        // Answering no leaves both rows in the database.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, entries());

        recyclerView.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, entries());
        // The database already shows one row here, and this waits until the adapter reflects the
        // deletion too.
        waitFor(() -> recyclerView.getAdapter().getItemCount() == 1);
        assertEquals(1, recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void toolbarArrowAndSystemBackFinish() throws Exception {
        Activity activity = launchCollection();
        // The up arrow arrives as a menu item with the id android.R.id.home.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());

        // The second check uses a fresh activity because the first one is already finishing.
        activity = launchCollection();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
