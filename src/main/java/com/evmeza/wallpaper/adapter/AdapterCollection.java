/*
 * Shows the saved collection entries as a RecyclerView list for ActivityCollection. Each row
 * inflates item_collection, Glide loads the entry's imageUrl into the row's image, and the row's
 * remove control passes the entry's id to the activity's showRemoveCollectionDialog. The adapter
 * keeps the list it is given, and a list passed to setItems is redrawn in full through
 * notifyDataSetChanged.
 */
package com.evmeza.wallpaper.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evmeza.wallpaper.R;
import com.evmeza.wallpaper.activity.ActivityCollection;
import com.evmeza.wallpaper.model.Collection;

import java.util.List;

public class AdapterCollection extends RecyclerView.Adapter<AdapterCollection.ViewHolder> {

    private final ActivityCollection activity;
    private List<Collection> items;

    public AdapterCollection(ActivityCollection activity, List<Collection> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setItems(List<Collection> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the row itself, while the
        // parent still supplies layout params.
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_collection, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Collection collection = items.get(position);
        Glide.with(activity).load(collection.imageUrl).into(holder.image);
        // The listener is set again on every bind and captures this position's id, so a recycled
        // holder always removes the entry it currently shows.
        holder.btnRemove.setOnClickListener(v -> activity.showRemoveCollectionDialog(collection.id));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View btnRemove;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            btnRemove = view.findViewById(R.id.btn_remove);
        }
    }
}
