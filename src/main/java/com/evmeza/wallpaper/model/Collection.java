package com.evmeza.wallpaper.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A wallpaper saved in the collection. */
@Entity(tableName = "collection")
public class Collection {

    @PrimaryKey
    @NonNull
    public String id = "";

    public String imageUrl;
}
