/*
 * Room database with a single steps table, built lazily as one instance per process.
 */
package com.veltemex.m2eapp.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Steps that could not be sent, kept on the device.
 */
@Database(entities = {StepRecord.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    public abstract StepRecordDao stepRecordDao();

    public static AppDatabase getInstance(Context context) {
        // The volatile field lets this unlocked read see a fully built instance, and the second
        // check inside the lock stops two threads from each building a database.
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context keeps the instance from holding an activity.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "m2eapp.db").build();
                }
            }
        }
        return instance;
    }
}
