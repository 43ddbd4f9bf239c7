package com.alnenor.droid.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * This class shall define all the necessary interfaces
 * used for interacting with data
 *
 */
public final class DataInterfaces
{  
    /**
     * Gives access to an open SQLiteDatabase.
     */
    public static interface Database
    {
		public abstract SQLiteDatabase getDatabase();
    }
}
