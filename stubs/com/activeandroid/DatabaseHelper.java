// Stand-in for ActiveAndroid, which no registry here serves: its database helper.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database. Tables are not made here: each model's table is created from its
 * annotations the first time the model class is used (see {@link TableInfo}).
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    /** File name of the database in the app's databases folder. */
    static final String DATABASE_NAME = "app.db";

    /** Schema version; an older database on the device is upgraded to it. */
    static final int DATABASE_VERSION = 4;

    /**
     * The version the database was upgraded from when it was opened, or -1 when it was created
     * new or already had the current version.
     */
    public static int upgradedFrom = -1;

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Empty, unlike ActiveAndroid, which creates every model's table here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradedFrom = oldVersion;
    }
}
