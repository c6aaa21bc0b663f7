/*
 * One row of the steps table. Room assigns id on insert while it is left at zero.
 */
package com.veltemex.m2eapp.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "steps")
public class StepRecord {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public int steps;
    public double latitude;
    public double longitude;
    public int seconds;
    public String date;
}
