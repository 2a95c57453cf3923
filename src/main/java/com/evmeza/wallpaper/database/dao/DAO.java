/*
 * Room queries over the collection table: read every saved entry, or delete the one whose id
 * matches.
 */
package com.evmeza.wallpaper.database.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.evmeza.wallpaper.model.Collection;

import java.util.List;

@Dao
public interface DAO {

    @Query("SELECT * FROM collection")
    List<Collection> getAllCollection();

    @Query("DELETE FROM collection WHERE id = :id")
    void deleteCollection(String id);
}
