package com.evmeza.wallpaper.database.dao;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.evmeza.wallpaper.model.Collection;

@Database(entities = {Collection.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;

    public abstract DAO get();

    /** The one database of the app; the collection screen also reads it on the main thread. */
    public static synchronized AppDatabase getDb(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "wallpaper.db")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
