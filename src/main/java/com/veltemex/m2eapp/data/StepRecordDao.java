/*
 * Room access to the steps table that offers only inserts.
 */
package com.veltemex.m2eapp.data;

import androidx.room.Dao;
import androidx.room.Insert;

@Dao
public interface StepRecordDao {
    @Insert
    void insert(StepRecord record);
}
