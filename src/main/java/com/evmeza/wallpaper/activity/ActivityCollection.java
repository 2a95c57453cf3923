/*
 * Shows the user's saved wallpaper collections in a staggered grid and lets them start or stop the
 * automatic wallpaper changer. onCreate sets up the database, preferences, ads, adapter, toolbar
 * and back handling, then observes the changer's work status. Each status update rebinds the
 * start/stop button and the info button. Starting is allowed only when at least two collections
 * exist, which is checked on a background thread before the configuration dialog opens. onResume
 * reloads the grid from the database, and removal goes through a confirmation dialog that deletes
 * by id and then refreshes.
 */
package com.evmeza.wallpaper.activity;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.work.WorkInfo;

import com.evmeza.wallpaper.R;
import com.evmeza.wallpaper.adapter.AdapterCollection;
import com.evmeza.wallpaper.database.dao.AppDatabase;
import com.evmeza.wallpaper.database.dao.DAO;
import com.evmeza.wallpaper.database.prefs.AdsPref;
import com.evmeza.wallpaper.database.prefs.SharedPref;
import com.evmeza.wallpaper.fragment.FragmentDialogConfiguration;
import com.evmeza.wallpaper.helper.AutoChangeWallpaperHelper;
import com.evmeza.wallpaper.model.Collection;
import com.evmeza.wallpaper.util.AdsManager;
import com.evmeza.wallpaper.util.Tools;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class ActivityCollection extends AppCompatActivity {

    /**
     * Starts with an empty list; displayData fills it on every onResume and after each removal.
     */
    AdapterCollection adapterWallpaper;
    DAO db;
    SharedPref sharedPref;
    AdsPref adsPref;
    AdsManager adsManager;
    ImageView btnInfo;
    RecyclerView recyclerView;
    OnBackPressedDispatcher onBackPressedDispatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.getTheme(this);
        setContentView(R.layout.activity_collection);
        Tools.setNavigation(this);

        // Shared DAO, read by displayData's callers and by the worker thread behind the start
        // button.
        db = AppDatabase.getDb(this).get();
        sharedPref = new SharedPref(this);
        adsPref = new AdsPref(this);
        
        // Initialize AdsManager
        adsManager = new AdsManager(this);
        // Ad pref flags decide whether the banner and interstitial load; the interstitial also
        // takes its interval from prefs.
        adsManager.loadBannerAd(adsPref.getIsBannerCategoryDetails());
        adsManager.loadInterstitialAd(adsPref.getIsInterstitialPostList(), adsPref.getInterstitialAdInterval());

        recyclerView = findViewById(R.id.recyclerView);
        // The number of columns comes from the wallpaper span-count preference.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(sharedPref.getWallpaperSpanCount(), StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapterWallpaper = new AdapterCollection(this, new ArrayList<Collection>());
        recyclerView.setAdapter(adapterWallpaper);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // setupToolbar assigns btnInfo, which the status observer set up in autoChangeWallpaper
        // later reads.
        setupToolbar();
        handleOnBackPressed();
        autoChangeWallpaper();
    }

    private void autoChangeWallpaper() {
        MaterialButton btStart = findViewById(R.id.btn_auto_change_wallpaper);
        TextView txtInfo = findViewById(R.id.txt_info);

        LiveData<List<WorkInfo>> workInfos = AutoChangeWallpaperHelper.getWorkInfoLiveData(this);
        // The observer is bound to this activity's lifecycle and runs again on each new WorkInfo
        // list. Each run replaces the click listeners, so the button always acts on the most
        // recent status.
        workInfos.observe(this, workInfoList -> {
            boolean running = AutoChangeWallpaperHelper.isRotationActive(workInfoList);

            if (running) {
                String description = AutoChangeWallpaperHelper.getCurrentStatusDescription(this,workInfoList);
                txtInfo.setText(description);
                // The description is captured at this emission, so the info dialog shows the text
                // from the latest update.
                btnInfo.setOnClickListener(v -> showAutoChangeWallpaperStatus(description));

                btStart.setText(getString(R.string.msg_stop_auto_wallpaper_changer));
                btStart.setIconResource(R.drawable.ic_action_stop);
                btStart.setBackgroundColor(ContextCompat.getColor(this, R.color.color_red));
                // Stopping needs confirmation. This handler does not restyle the button; its look
                // changes only when the observer next runs with a non-running status.
                btStart.setOnClickListener(v -> {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle(getString(R.string.title_stop_auto_change_wallpaper));
                    builder.setMessage(getString(R.string.msg_stop_auto_change_wallpaper));
                    builder.setPositiveButton(R.string.dialog_option_yes, (dialog, i) -> {
                                AutoChangeWallpaperHelper.stopWallpaperRotation(this);
                                dialog.dismiss();
                            }
                    );
                    builder.setNegativeButton(R.string.dialog_option_cancel, (dialog, i) -> dialog.dismiss());
                    builder.show();
                });
            } else {
                String description = AutoChangeWallpaperHelper.getCurrentStatusDescription(this,workInfoList);
                txtInfo.setText(description);
                btnInfo.setOnClickListener(v -> showAutoChangeWallpaperStatus(description));

                btStart.setText(getString(R.string.msg_start_auto_wallpaper_changer));
                btStart.setIconResource(R.drawable.ic_action_start);
                btStart.setBackgroundColor(ContextCompat.getColor(this, R.color.color_light_primary));
                btStart.setOnClickListener(v -> {
                    // The collection count is read off the main thread, and the result is handed
                    // back through runOnUiThread because the toast and dialog must be shown on the
                    // UI thread.
                    new Thread(() -> {
                        int collectionCount = 0;
                        List<Collection> collectionList = db.getAllCollection();
                        // A null list is counted as zero collections.
                        if (collectionList != null) {
                            collectionCount = collectionList.size();
                        }
                        // An effectively final copy is needed so the inner lambda can capture the
                        // count.
                        int finalCollectionCount = collectionCount;
                        runOnUiThread(() -> {
                            // Fewer than two collections blocks the start. For example, one saved
                            // collection gives the requirements toast, while two open the
                            // configuration dialog under the tag "ConfigDialog".
                            if (finalCollectionCount < 2) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.msg_collection_requirements), Toast.LENGTH_SHORT).show();
                            } else {
                                FragmentDialogConfiguration fragment = FragmentDialogConfiguration.newInstance();
                                fragment.show(getSupportFragmentManager(), "ConfigDialog");
                            }
                        });
                    }).start();
                });
            }
        });
    }

    /**
     * The callback is registered as enabled and tied to this activity's lifecycle. The toolbar's
     * home button also routes here through the dispatcher, so both paths destroy the banner before
     * finishing.
     */
    public void handleOnBackPressed() {
        onBackPressedDispatcher = getOnBackPressedDispatcher();
        onBackPressedDispatcher.addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                adsManager.destroyBannerAd();
                finish();
            }
        });
    }

    private void setupToolbar() {
        // An empty title is passed here; the visible title is set on the separate toolbar_title
        // view below.
        Tools.setupToolbar(this, findViewById(R.id.appbar_layout), findViewById(R.id.toolbar), "", true);
        TextView tvTitle = findViewById(R.id.toolbar_title);
        tvTitle.setText(getString(R.string.title_collection));

        btnInfo = findViewById(R.id.btn_info);

        // The info icon's tint follows the dark-theme preference, using SRC_IN so only the icon's
        // shape takes the color.
        if (sharedPref.getIsDarkTheme()) {
            btnInfo.setColorFilter(ContextCompat.getColor(this, R.color.color_dark_icon), PorterDuff.Mode.SRC_IN);
        } else {
            btnInfo.setColorFilter(ContextCompat.getColor(this, R.color.color_light_icon), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Expects a non-null list. It replaces the adapter's items and shows the empty-state layout
     * only when the list has no entries.
     */
    private void displayData(final List<Collection> collectionList) {
        adapterWallpaper.setItems(collectionList);
        if (collectionList.isEmpty()) {
            showEmptyCollection(true);
        } else {
            showEmptyCollection(false);
        }
    }

    /**
     * The image, tint, title and message are rebound on every call, whatever the flag; only the
     * visibility depends on show. GONE also removes the layout from measurement.
     */
    private void showEmptyCollection(boolean show) {
        View lytNotFound = findViewById(R.id.lyt_not_found);
        ImageView noItemImage = findViewById(R.id.no_item_image);
        noItemImage.setImageResource(R.drawable.ic_auto_change_wallpaper);
        if (sharedPref.getIsDarkTheme()) {
            noItemImage.setColorFilter(ContextCompat.getColor(this, R.color.color_dark_icon), PorterDuff.Mode.SRC_IN);
        } else {
            noItemImage.setColorFilter(ContextCompat.getColor(this, R.color.color_light_icon), PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.no_item_title);
        title.setText(getString(R.string.whops));
        TextView messageView = findViewById(R.id.no_item_message);
        messageView.setText(getString(R.string.msg_no_collection));
        if (show) {
            lytNotFound.setVisibility(View.VISIBLE);
        } else {
            lytNotFound.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so the grid matches the database whenever the screen returns to
        // the foreground.
        displayData(db.getAllCollection());
        adsManager.resumeBannerAd(adsPref.getIsBannerCategoryDetails());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The back callback has already destroyed the banner before finish(), so on that path
        // destroyBannerAd runs twice.
        adsManager.destroyBannerAd();
    }

    private void showAutoChangeWallpaperStatus(String description) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(getString(R.string.title_auto_change_wallpaper));
        builder.setMessage(description);
        builder.setPositiveButton(R.string.dialog_option_ok, (dialog, i) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Yes removes the collection with this id; Cancel only dismisses the dialog.
     */
    public void showRemoveCollectionDialog(String id) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(getString(R.string.title_remove_from_collection));
        builder.setMessage(getString(R.string.msg_remove_from_collection));
        builder.setPositiveButton(R.string.dialog_option_yes, (dialog, i) -> {
                    removeCollection(id);
                    dialog.dismiss();
                }
        );
        builder.setNegativeButton(R.string.dialog_option_cancel, (dialog, i) -> dialog.dismiss());
        builder.show();
    }

    public void removeCollection(String id) {
        db.deleteCollection(id);
        // The grid is reread after a 100 ms delay through Tools.postDelayed rather than right
        // after the delete.
        Tools.postDelayed(() -> displayData(db.getAllCollection()), 100);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the home item is handled. Sending it through the dispatcher runs the same callback
        // as system back; any other item falls through to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressedDispatcher.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
