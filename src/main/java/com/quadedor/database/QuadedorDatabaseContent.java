/*
 * Stores and reads profile rows in the local SQLite table through static helpers. Each operation
 * builds its own helper and opens its own handle, so no connection object is shared between calls.
 * insertOrUpdateProfile looks a profile up by number and then either updates the matching row or
 * inserts a new one. Both write paths take their column values from the model's getContentValues.
 * The two loaders rebuild profiles from cursor rows by column name, and clearProfiles empties the
 * table.
 */
package com.quadedor.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadedor.database.model.FederationProfile;

import java.util.ArrayList;

public class QuadedorDatabaseContent {

    /**
     * Builds a new helper on every call, so each operation gets its own handle. Opening the handle
     * is what lets the helper create or upgrade the table before the first statement runs.
     */
    private static SQLiteDatabase getWritableDatabase(Context context) {
        QuadedorDatabaseHelper dbHelper = new QuadedorDatabaseHelper(context);
        return dbHelper.getWritableDatabase();
    }

    private static SQLiteDatabase getReadableDatabase(Context context) {
        QuadedorDatabaseHelper dbHelper = new QuadedorDatabaseHelper(context);
        return dbHelper.getReadableDatabase();
    }

    /**
     * Upserts by number. loadFederationProfile looks for a matching row, and the result picks
     * update or insert: a stored number "123" leads to updateFederationProfile, while an unknown
     * number leads to saveFederationProfile. The writable handle opened and closed first makes the
     * helper create or upgrade the schema before the lookup reads it.
     */
    public static void insertOrUpdateProfile(Context context, FederationProfile profile) {
        SQLiteDatabase database = getWritableDatabase(context);
        database.close();
        FederationProfile federationProfile = loadFederationProfile(context, profile.getNumber());
        if (federationProfile != null) {
            updateFederationProfile(context, profile);
        } else {
            saveFederationProfile(context, profile);
        }
    }

    /**
     * Adds a row. Content values never carry _ID, and SQL_CREATE declares no other unique column,
     * so the replace conflict rule finds nothing to replace and every call adds a new row. Fields
     * that are null in the profile are left out of the values, so they are stored as NULL.
     */
    private static void saveFederationProfile(Context context, FederationProfile profile) {
        SQLiteDatabase database = getWritableDatabase(context);
        database.insertWithOnConflict(FederationProfile.Model.TABLE_NAME, "null", FederationProfile.Model.getContentValues(profile), SQLiteDatabase.CONFLICT_REPLACE);
        database.close();
    }

    private static void updateFederationProfile(Context context, FederationProfile profile) {
        SQLiteDatabase database = getWritableDatabase(context);
        // Matches number exactly, and every row with that number receives the new values. Null
        // fields are absent from the content values, so those columns keep their stored data
        // instead of being cleared.
        final String selection = FederationProfile.Model.COLUMN_NAME_NUMBER + " = ?";
        String[] selArgs = {String.valueOf(profile.getNumber())};
        database.update(FederationProfile.Model.TABLE_NAME, FederationProfile.Model.getContentValues(profile), selection, selArgs);
        database.close();
    }

    /**
     * Returns a profile built from the first row whose number matches, or null when none does. The
     * comparison uses LIKE, so it ignores ASCII letter case, and a '%' or '_' inside number acts
     * as a wildcard. A null number becomes the text "null" through String.valueOf.
     */
    public static FederationProfile loadFederationProfile(Context context, String number) {
        SQLiteDatabase database = getReadableDatabase(context);
        String[] projection = FederationProfile.Model.getProjection();
        final String selection = FederationProfile.Model.COLUMN_NAME_NUMBER + " LIKE ?";
        String[] selArgs = {String.valueOf(number)};
        Cursor cursor = database.query(FederationProfile.Model.TABLE_NAME, projection, selection, selArgs, null, null, null);
        // moveToFirst returns false on an empty result, which is the not-found path.
        if (cursor.moveToFirst()) {
            // Columns are fetched by name and all appear in the projection, so every index below
            // is valid. The argument order must match the constructor's parameter order, because
            // every value is a string and a swap would compile unnoticed.
            FederationProfile profile = new FederationProfile(
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_NUMBER)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_DNI)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_CLUB)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_DATE)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_NAME)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_SURNAME)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_EMAIL)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_PHONE)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_BIRTHDATE)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_POSTAL_CODE)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_LICENSE)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_MODALITY)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_IMAGE_ID)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_BOAT_NAME)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_VELAPASS))
            );
            database.close();
            return profile;
        }
        cursor.close();
        return null;
    }

    /**
     * Reads every row into a new list in the order the query returns them. An empty table gives an
     * empty list, never null.
     */
    public static ArrayList<FederationProfile> loadFederationProfiles(Context context) {
        ArrayList<FederationProfile> federationProfiles = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase(context);
        String[] projection = FederationProfile.Model.getProjection();
        Cursor cursor = database.query(FederationProfile.Model.TABLE_NAME, projection, null, null, null, null, null);

        cursor.moveToFirst();
        cursor.moveToFirst();
        // On an empty cursor, moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        while (!cursor.isAfterLast()) {
            FederationProfile federationProfile = new FederationProfile(
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_NUMBER)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_DNI)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_CLUB)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_DATE)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_NAME)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_SURNAME)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_EMAIL)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_PHONE)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_BIRTHDATE)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_POSTAL_CODE)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_LICENSE)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_MODALITY)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_IMAGE_ID)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_BOAT_NAME)),
                    cursor.getString(cursor.getColumnIndex(FederationProfile.Model.COLUMN_NAME_VELAPASS))
            );
            federationProfiles.add(federationProfile);
            cursor.moveToNext();
        }
        cursor.close();
        database.close();

        return federationProfiles;
    }

    /**
     * Deletes every row by passing no where clause; the table and its schema remain. The handle
     * comes from getReadableDatabase, which SQLiteOpenHelper normally returns in writable form.
     */
    public static void clearProfiles(Context context) {
        SQLiteDatabase database = getReadableDatabase(context);
        database.delete(FederationProfile.Model.TABLE_NAME, null, null);
        database.close();
    }
}
