/*
 * Creates and migrates the local database file that holds the profile table, with each upgrade
 * step adding one column.
 */
package com.quadedor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadedor.database.model.FederationProfile;

public final class QuadedorDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade on existing installs, and each new step needs a matching
     * oldVersion check there.
     */
    public static final int DATABASE_VERSION = 4;

    public static final String DATABASE_NAME = "Quadedor.db";

    public QuadedorDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Fresh installs get SQL_CREATE, which already contains every column the ALTER steps add, so
     * no migration runs.
     */
    public void onCreate(SQLiteDatabase db) {
        createDataBase(db);
    }

    /**
     * Steps run in order and add up: from version 2 it runs SQL_ALTER_2 then SQL_ALTER_3, and from
     * version 1 it runs all three.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL(FederationProfile.Model.SQL_ALTER_1);
        }
        if (oldVersion < 3) {
            db.execSQL(FederationProfile.Model.SQL_ALTER_2);
        }
        if (oldVersion < 4) {
            db.execSQL(FederationProfile.Model.SQL_ALTER_3);
        }
    }

    /**
     * On a downgrade oldVersion is above 4, so no check in onUpgrade matches. The schema is kept
     * as it is instead of the default exception being thrown.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);

    }

    private void createDataBase(SQLiteDatabase db) {
        db.execSQL(FederationProfile.Model.SQL_CREATE);
    }

    private void dropDatabase(SQLiteDatabase db) {
        db.execSQL(FederationProfile.Model.SQL_DELETE);

    }
}
