/*
 * Reads and writes the app's local SQLite content database through static methods. Categories,
 * points of interest, images, keywords, routes and languages are read, while favorites, queued
 * actions, apps and suggestions are also inserted and deleted. Methods that touch the database get
 * a helper from CityContentContract, open a handle, run their query or write, and close the helper
 * before returning, so no state is kept between calls. Translated text columns hold JSON objects
 * keyed by language id and are resolved at read time against the "selectedLanguageId" preference,
 * so the same row reads differently after the language changes. Opening hours are JSON keyed by
 * weekday bitmasks and become either display text or per-weekday Date ranges; rows count as
 * enabled only when their enabled column is the text "true".
 */
package com.quadedor.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.quadedor.R;
import com.quadedor.data.App;
import com.quadedor.data.Category;
import com.quadedor.data.PointOfInterest;
import com.quadedor.data.Route;
import com.quadedor.data.Suggestion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityContentManager {

    /**
     * Removes the file named "CityContent.db" through Context.deleteDatabase. The helper built
     * first is never opened or closed here. The boolean that deleteDatabase returns is ignored, so
     * the caller is not told whether a file existed and was removed.
     */
    public static void deleteDatabase(Context context) {
        new CityContentContract().createHelper(context);
        context.deleteDatabase("CityContent.db");
    }

    /**
     * Stores a point of interest id as a favorite. This method does no check for an existing row,
     * so calling it twice for the same id may leave two rows; getFavoritesPointsOfInterestIds then
     * returns the id twice, and deleteFavorite removes both together.
     */
    public static void insertFavorite(String pointOfInterestId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);

        // The insert below goes through the handle from getReadableDatabase; with SQLiteOpenHelper
        // that is normally the same writable database getWritableDatabase would give, read-only
        // only when the database cannot be opened for writing.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put("pointOfInterestId", pointOfInterestId);

        // insert returns the new row id or -1, and that result is dropped, so the caller learns
        // nothing of the outcome. "nullable" is only used by SQLite when the values are empty,
        // which cannot happen here because the id key is always put.
        if(db != null)
            db.insert("favorite", "nullable", values);

        mDbHelper.close();
    }
    /**
     * Tells whether the category has an enabled child that itself has enabled children, that is,
     * whether the tree goes at least two levels below it. It lists child ids with
     * getCategoriesIdsByParentId, then loads each child's children with getCategoriesByParentId
     * and stops at the first non-empty list; every step is its own database round trip. Example:
     * children 2 and 3, where only 3 has child 7, returns true on the second check, while a
     * category with no enabled children returns false after a single query.
     */
    public static boolean isGrandParent(String parentId, Context context) {
        ArrayList<String> categoriesId = getCategoriesIdsByParentId(parentId, context);
        for (String categoryId : categoriesId) {
           if( getCategoriesByParentId(categoryId, context).size() != 0)
               return true;
        }
        return false;
    }

    /**
     * Queues an action string in the action table. getActions reads the queue and deleteAction
     * removes by exact text, so two identical strings are stored as two rows but are deleted
     * together.
     */
    public static void insertAction(String action, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put("data", action);

        if(db != null)
            db.insert("action", "nullable", values);

        mDbHelper.close();
    }

    /**
     * Copies the App's name, link, image, coordinates and position into a new row of the app
     * table. Nothing is replaced; inserting the same app again adds a second row unless clearApps
     * has emptied the table first.
     */
    public static void insertApp(App app, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", app.getName());
        values.put("link", app.getLink());
        values.put("image", app.getImage());
        values.put("latitude", app.getLatitude());
        values.put("longitude", app.getLongitude());
        values.put("position", app.getPosition());

        if(db != null)
            db.insert("app", "nullable", values);

        mDbHelper.close();

    }

    /**
     * Adds one suggestion row. As with insertApp there is no replace, and clearSuggestions removes
     * rows in bulk.
     */
    public static void insertSuggestion(String suggestionId, String suggestionText, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put("suggestionId", suggestionId);
        values.put("suggestionText", suggestionText);

        if(db != null)
            db.insert("suggestion", "nullable", values);

        mDbHelper.close();
    }

    /**
     * Looks up the id of the language whose code equals languageCode. The row is read straight
     * after moveToFirst, so a matching row must exist; if several rows share the code, the first
     * one returned wins. The result is "" only when no database handle is obtained.
     */
    public static String getLanguageIdByCode(String languageCode, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
                "code",
        };

        String selection = "code=?";
        String[] selectionArgs = {languageCode};
        String languageId = "";
        if(db != null) {
            Cursor cursor = db.query("language", projection, selection, selectionArgs, null, null, null);
            cursor.moveToFirst();
            languageId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            cursor.close();
        }
        mDbHelper.close();
        return languageId;
    }

    /**
     * Reverse of getLanguageIdByCode, with three outcomes: null when no language has this id, the
     * code when one does, and "" if no database handle is obtained. getScheduleText relies on the
     * null case to fall back to the device locale.
     */
    public static String getLanguageCodeById(String languageId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
                "code",
        };

        String selection = "id=?";
        String[] selectionArgs = {languageId};
        String languageCode = "";
        if(db != null) {
            Cursor cursor = db.query("language", projection, selection, selectionArgs, null, null, null);
            // Both the cursor and the helper are closed before this early return, because the
            // cleanup at the end of the method is skipped on this path.
            if(cursor.getCount() < 1) {
                cursor.close();
                mDbHelper.close();
                return null;
            }
            cursor.moveToFirst();
            languageCode = cursor.getString(cursor.getColumnIndexOrThrow("code"));
            cursor.close();
        }
        mDbHelper.close();
        return languageCode;
    }

    /**
     * Returns the display name stored for the language id. As in getLanguageIdByCode, the row is
     * read without an empty check, so the id must be present in the language table.
     */
    public static String getLanguageNameById(String languageId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
                "name",
        };

        String selection = "id=?";
        String[] selectionArgs = {languageId};
        String languageName = "";
        if(db != null) {
            Cursor cursor = db.query("language", projection, selection, selectionArgs, null, null, null);
            cursor.moveToFirst();
            languageName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            cursor.close();
        }
        mDbHelper.close();
        return languageName;
    }

    public static ArrayList<String> getLanguageCodes(Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
                "code",
        };

        // getLanguageNames reads the same table in the same order, so as long as ids are distinct,
        // position i in both lists refers to the same language row.
        String sortOrder = "id ASC";

        ArrayList<String> languageCodes = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.query("language", projection, null, null, null, null, sortOrder);
            cursor.moveToFirst();
            // The list is re-created with the row count as capacity, and the loop runs exactly
            // getCount() times, advancing one row per pass; an empty table gives an empty list.
            languageCodes = new ArrayList<>(cursor.getCount());
            for(int i = 0; i < cursor.getCount(); i++) {
                languageCodes.add(cursor.getString(cursor.getColumnIndexOrThrow("code")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return languageCodes;
    }

    /**
     * Name counterpart of getLanguageCodes. The local list is named languageCodes but holds names.
     */
    public static ArrayList<String> getLanguageNames(Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
                "name",
        };

        String sortOrder = "id ASC";

        ArrayList<String> languageCodes = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.query("language", projection, null, null, null, null, sortOrder);
            cursor.moveToFirst();
            languageCodes = new ArrayList<>(cursor.getCount());
            for(int i = 0; i < cursor.getCount(); i++) {
                languageCodes.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return languageCodes;
    }

    /**
     * Builds a Category from the cursor's current row without moving the cursor, so callers
     * position it first. The name is the only translated field and is looked up in the JSON under
     * the selected language id; every other column is copied as stored, with ids, position and
     * pointsOrder read through getInt.
     */
    private static Category getCategoryFromCursor(Cursor cursor, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
        // The preference is read on every call, so mapping N rows reads it N times; a language
        // change between calls affects the next row mapped.
        String selectedLanguageId = sharedPref.getString("selectedLanguageId", "");

        String name;
        try {
            JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            // getString throws when the key is absent, and the JSONObject constructor throws when
            // the column does not hold a JSON object, such as a plain string or an array; both end
            // in the catch and give "". Example: {"1":"Museums","2":"Museos"} with selected id "2"
            // gives "Museos".
            name = jsonData.getString(selectedLanguageId);
            // getString turns a JSON null into the text "null", so this maps it to "" just like a
            // missing translation. Example: {"1":"Museums","2":null} with selected id "2" yields
            // "".
            if(name.equals("null"))
                name = "";
        } catch (Exception e) {
            name = "";
        }

        // Boolean.parseBoolean is true only for the text "true", ignoring case; null, "1" or any
        // other value gives false for showGallery, hideAll and hideMap.
        return new Category(
                cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("slug")),
                cursor.getInt(cursor.getColumnIndexOrThrow("parentId")),
                name,
                cursor.getInt(cursor.getColumnIndexOrThrow("position")),
                cursor.getInt(cursor.getColumnIndexOrThrow("pointsOrder")),
                cursor.getString(cursor.getColumnIndexOrThrow("imageName")),
                cursor.getString(cursor.getColumnIndexOrThrow("iconName")),
                cursor.getString(cursor.getColumnIndexOrThrow("highlighted")),
                Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("showGallery"))),
                Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("hideAll"))),
                Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("hideMap")))
        );
    }

    /**
     * Fetches one category by id with no enabled filter, so disabled categories are returned too.
     * The result is null when no row matches and also when no database handle is obtained.
     */
    public static Category getCategoryById(String categoryId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
                "slug",
                "parentId",
                "name",
                "position",
                "pointsOrder",
                "imageName",
                "iconName",
                "highlighted",
                "showGallery",
                "hideAll",
                "hideMap",
        };

        String selection = "id=?";
        String[] selectionArgs = {categoryId};
        Category category = null;
        if(db != null) {
            Cursor cursor = db.query("category", projection, selection, selectionArgs, null, null, null);
            if(cursor.getCount() < 1) {
                cursor.close();
                mDbHelper.close();
                return null;
            }
            cursor.moveToFirst();
            category = getCategoryFromCursor(cursor, context);
            cursor.close();
        }
        mDbHelper.close();
        return category;
    }

    /**
     * Returns the enabled children of parentId sorted by position, each localised through
     * getCategoryFromCursor. An unknown or childless parent gives an empty list.
     */
    public static ArrayList<Category> getCategoriesByParentId(String parentId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
                "slug",
                "parentId",
                "name",
                "position",
                "pointsOrder",
                "imageName",
                "iconName",
                "highlighted",
                "showGallery",
                "hideAll",
                "hideMap",
        };

        String selection = "parentId=? AND " +
                "enabled=?";
        // The enabled flag is compared with the text "true", so any other stored value, NULL
        // included, hides the row.
        String[] selectionArgs = {parentId, "true"};
        String sortOrder = "position ASC";
        ArrayList<Category> categories = new ArrayList<>();
        if (db != null) {
            Cursor cursor = db.query("category", projection, selection, selectionArgs, null, null, sortOrder);
            cursor.moveToFirst();
            categories = new ArrayList<>(cursor.getCount());
            for (int i = 0; i < cursor.getCount(); i++) {
                categories.add(getCategoryFromCursor(cursor, context));
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return categories;
    }

    /**
     * Same filter and order as getCategoriesByParentId but returns only the ids as strings, which
     * skips JSON parsing when only the tree shape is needed, as in isGrandParent.
     */
    public static ArrayList<String> getCategoriesIdsByParentId(String parentId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
        };

        String selection = "parentId=? AND " +
                "enabled=?";
        String[] selectionArgs = {parentId, "true"};
        String sortOrder = "position ASC";
        ArrayList<String> categoriesIds = new ArrayList<>();
        if (db != null) {
            Cursor cursor = db.query("category", projection, selection, selectionArgs, null, null, sortOrder);
            cursor.moveToFirst();
            categoriesIds = new ArrayList<>(cursor.getCount());
            for (int i = 0; i < cursor.getCount(); i++) {
                categoriesIds.add(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return categoriesIds;
    }

    /**
     * Resolves just the translated name of one category with the same JSON rule as
     * getCategoryFromCursor. There is no count check, but the column is read inside the try, so a
     * missing row throws there and the catch turns it into "".
     */
    public static String getCategoryNameById(String categoryId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "name",
        };

        String selection = "id=?";
        String[] selectionArgs = {categoryId};
        String categoryName = "";
        if(db != null) {
            Cursor cursor = db.query("category", projection, selection, selectionArgs, null, null, null);
            cursor.moveToFirst();
            SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
            String selectedLanguageId = sharedPref.getString("selectedLanguageId", "");

            try {
                JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                categoryName = jsonData.getString(selectedLanguageId);
                if(categoryName.equals("null"))
                    categoryName = "";
            } catch (Exception e) {
                categoryName = "";
            }
            cursor.close();
        }
        mDbHelper.close();
        return categoryName;
    }

    /**
     * Maps the current row into a full PointOfInterest. name, description, email, website, others,
     * promoTitle, promoText and tip are translated JSON columns, each resolved on its own against
     * the selected language, so one missing translation empties only that field. address, phone,
     * facebook, twitter and prices are copied raw and may be null.
     */
    private static PointOfInterest getPointOfInterestFromCursor(Cursor cursor, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
        String selectedLanguageId = sharedPref.getString("selectedLanguageId", "");

        String name;
        try {
            JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            name = jsonData.getString(selectedLanguageId);
            if(name.equals("null"))
                name = "";
        } catch (Exception e) {
            name = "";
        }

        String description;
        try {
            JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("description")));
            description = jsonData.getString(selectedLanguageId);
            if(description.equals("null"))
                description = "";
        } catch (Exception e) {
            description = "";
        }

        String email;
        try {
            JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("email")));
            email = jsonData.getString(selectedLanguageId);
            if(email.equals("null"))
                email = "";
        } catch (Exception e) {
            email = "";
        }

        String website;
        try {
            JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("website")));
            website = jsonData.getString(selectedLanguageId);
            if(website.equals("null"))
                website = "";
        } catch (Exception e) {
            website = "";
        }

        String others;
        try {
            JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("others")));
            others = jsonData.getString(selectedLanguageId);
            if(others.equals("null"))
                others = "";
        } catch (Exception e) {
            others = "";
        }

        // The schedule is rendered to text here, and getScheduleText calls getLanguageCodeById, so
        // every mapped row costs a further database lookup.
        String schedule = getScheduleText(cursor.getString(cursor.getColumnIndexOrThrow("schedule")), selectedLanguageId, context);

        String promoTitle;
        try {
            JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("promoTitle")));
            promoTitle = jsonData.getString(selectedLanguageId);
            if(promoTitle.equals("null"))
                promoTitle = "";
        } catch (Exception e) {
            promoTitle = "";
        }

        String promoText;
        try {
            JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("promoText")));
            promoText = jsonData.getString(selectedLanguageId);
            if(promoText.equals("null"))
                promoText = "";
        } catch (Exception e) {
            promoText = "";
        }

        String promoImage;
        // promoImage is a plain column, not JSON; SQL NULL and the literal text "null" both become
        // "", so callers can rely on length checks.
        promoImage = cursor.getString(cursor.getColumnIndexOrThrow("promoImage"));
        if (promoImage == null || promoImage.equals("null"))
            promoImage = "";

        String tip;
        try {
            JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("tip")));
            tip = jsonData.getString(selectedLanguageId);
            if(tip.equals("null"))
                tip = "";
        } catch (Exception e) {
            tip = "";
        }

        // Arguments must follow the PointOfInterest constructor's order exactly; many neighbouring
        // parameters are Strings, so swapping two of them still compiles and fills the wrong
        // fields.
        return new PointOfInterest(
                cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("slug")),
                cursor.getInt(cursor.getColumnIndexOrThrow("categoryId")),
                name,
                cursor.getInt(cursor.getColumnIndexOrThrow("orderNumber")),
                description,
                cursor.getString(cursor.getColumnIndexOrThrow("address")),
                cursor.getString(cursor.getColumnIndexOrThrow("phone")),
                email,
                website,
                cursor.getString(cursor.getColumnIndexOrThrow("facebook")),
                cursor.getString(cursor.getColumnIndexOrThrow("twitter")),
                schedule,
                cursor.getString(cursor.getColumnIndexOrThrow("prices")),
                others,
                promoTitle,
                promoText,
                promoImage,
                cursor.getFloat(cursor.getColumnIndexOrThrow("latitude")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("longitude")),
                Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("bookable"))),
                Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("coupon"))),
                tip
        );
    }

    /**
     * Lighter mapper used by getPointsOfInterestByCustomSearch: only name is translated, and
     * description, email, website, schedule, others, the three promo fields and tip are passed as
     * null rather than "". No schedule is rendered, so no per-row language lookup happens, but
     * code receiving these objects must cope with those nulls.
     */
    private static PointOfInterest getMinimumPointOfInterestFromCursor(Cursor cursor, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
        String selectedLanguageId = sharedPref.getString("selectedLanguageId", "");

        String name;
        try {
            JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            name = jsonData.getString(selectedLanguageId);
            if(name.equals("null"))
                name = "";
        } catch (Exception e) {
            name = "";
        }


        return new PointOfInterest(
                cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("slug")),
                cursor.getInt(cursor.getColumnIndexOrThrow("categoryId")),
                name,
                cursor.getInt(cursor.getColumnIndexOrThrow("orderNumber")),
                null,
                cursor.getString(cursor.getColumnIndexOrThrow("address")),
                cursor.getString(cursor.getColumnIndexOrThrow("phone")),
                null,
                null,
                cursor.getString(cursor.getColumnIndexOrThrow("facebook")),
                cursor.getString(cursor.getColumnIndexOrThrow("twitter")),
                null,
                cursor.getString(cursor.getColumnIndexOrThrow("prices")),
                null,
                null,
                null,
                null,
                cursor.getFloat(cursor.getColumnIndexOrThrow("latitude")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("longitude")),
                Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("bookable"))),
                Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("coupon"))),
                null
        );
    }

    /**
     * Turns the schedule JSON into one line per key, for example "Mon-Fri: 9:00-13:30,
     * 16:00-20:00", with lines joined by "\n". Day names are the short form ("EEE") in
     * the language's locale. Their first letter is capitalised. Invalid JSON stops processing and
     * returns whatever lines were already built, which is "" if the error happens on the first
     * key.
     */
    private static String getScheduleText(String schedule, String languageId, Context context) {
        String scheduleString = "";

        // days[1] to days[7] hold Monday to Sunday for the current key and days[0] the 128 bit;
        // days[8] is set to 0 as an end marker so that a run reaching Sunday is still closed.
        int[] days = new int[9];
        // Converts a days index into a Calendar.DAY_OF_WEEK value: index 1 gives 2 (MONDAY) up to
        // index 6 giving 7 (SATURDAY), and index 7 gives 1 (SUNDAY). Index 0 is never used to name
        // a day.
        int[] daysNumbers = {0, 2, 3, 4, 5, 6, 7, 1};

        String languageCode = CityContentManager.getLanguageCodeById(languageId, context);
        // getLanguageCodeById returns null for an unknown id, which selects the default locale; a
        // known code builds a locale from that code alone, without a country.
        Locale locale = languageCode != null ? new Locale(languageCode) : Locale.getDefault();
        // One Calendar is reused for every day name and time; only DAY_OF_WEEK, HOUR_OF_DAY and
        // MINUTE are set, and each format call prints only the fields its pattern asks for.
        Calendar calendar = Calendar.getInstance();

        try {
            JSONObject timetables = new JSONObject(schedule);

            Iterator<String> iterator = timetables.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();

                String timetableText = "";
                // The formatter is built once per key and prints the abbreviated weekday name of
                // whichever DAY_OF_WEEK was last set on the calendar.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE", locale);

                // Each key is a bitmask of days, highest bit first
                int rest = Integer.parseInt(key);
                int lastDay = 0;
                // Eight passes test 128, 64, ..., 1 against the remaining value, so j=1 is the 64
                // bit (Monday) and j=7 the 1 bit (Sunday). Example: key "124" is 64+32+16+8+4 and
                // sets days[1] to days[5], Monday to Friday. Keys are expected in 0 to 255, since
                // a larger value would mark every day.
                for(int i = 128, j = 0; i > 0; i /= 2, j++) {
                    if(rest >= i) {
                        rest -= i;
                        days[j] = 1;
                    }
                    else {
                        days[j] = 0;
                    }
                    lastDay = j;
                }
                // lastDay is always 7 after the loop, so this writes the end marker at days[8] and
                // overwrites any value left by the previous key.
                days[lastDay + 1] = 0;

                // Each run of consecutive days is written as a single day, a pair or a range
                for(int i = 2; i < days.length; i++) {
                    // A run ends where a set day is followed by an unset one. Starting at i=2 lets
                    // a run end on Monday, and i=8 closes a run that ends on Sunday; index 0 is
                    // never treated as the last day of a run.
                    if( days[i] == 0 && days[i-1] == 1 ) {
                        int daysInRow = 0;
                        // Counts backwards from the run's last day; the j>0 bound keeps the 128
                        // bit out of every run.
                        for(int j = i - 1; j > 0; j--) {
                            if(days[j] == 0)
                                break;
                            daysInRow++;
                        }
                        if(timetableText.length() > 0) {
                            timetableText += ", ";
                        }
                        String day;
                        // i-daysInRow is the run's first index. For key 124 the end is found at
                        // i=6 with daysInRow=5, so the first day is daysNumbers[1], MONDAY, and
                        // the last is daysNumbers[5], FRIDAY.
                        calendar.set(Calendar.DAY_OF_WEEK, daysNumbers[i-daysInRow]);
                        day = simpleDateFormat.format(calendar.getTime());
                        day = day.substring(0, 1).toUpperCase() + day.substring(1);
                        timetableText += day;
                        // One day is written alone, two consecutive days as a pair such as "Sat,
                        // Sun", and three or more as a range such as "Mon-Fri". Example in an
                        // English locale: key "85" (64+16+4+1) has four separate runs and gives
                        // "Mon, Wed, Fri, Sun".
                        if(daysInRow > 1) {
                            if(daysInRow > 2) {
                                timetableText += "-";
                            }
                            else {
                                timetableText += ", ";
                            }
                            calendar.set(Calendar.DAY_OF_WEEK, daysNumbers[i-1]);
                            day = simpleDateFormat.format(calendar.getTime());
                            day = day.substring(0, 1).toUpperCase() + day.substring(1);
                            timetableText += day;
                        }
                    }
                }

                // A key with no Monday to Sunday bits, such as "0" or "128", still produces a
                // line, which then starts with ": ".
                timetableText += ": ";
                String timesText = "";
                // "H:mm" prints hours without a leading zero and minutes with two digits, so 9:05
                // and 16:00 rather than 09:05.
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("H:mm", locale);
                JSONArray timesArray = timetables.getJSONArray(key);
                // Each entry is a [from, to] pair in minutes after midnight; several pairs for the
                // same key are joined with ", ".
                for(int i = 0; i < timesArray.length(); i++) {
                    JSONArray timesJSONArray = timesArray.getJSONArray(i);
                    int timeFrom = timesJSONArray.getInt(0);
                    int timeTo = timesJSONArray.getInt(1);
                    if(timesText.length() > 0) {
                        timesText += ", ";
                    }
                    // Integer division splits minutes into hour and minute: 570 gives 9 and 30,
                    // printed as "9:30". A value of 1440 rolls the lenient Calendar into the next
                    // day and prints "0:00".
                    int hour = timeFrom / 60;
                    int minute = timeFrom - hour * 60;
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    timesText += simpleDateFormat2.format(calendar.getTime()) + "-";
                    hour = timeTo / 60;
                    minute = timeTo - hour * 60;
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    timesText += simpleDateFormat2.format(calendar.getTime());
                }
                timetableText += timesText;
                // Lines are separated rather than terminated by "\n", so a schedule with a single
                // key contains no line break.
                if(scheduleString.length() > 0)
                    scheduleString += "\n";
                scheduleString += timetableText;
            }
        } catch (JSONException e) {
        }
        // A non-numeric key makes Integer.parseInt throw NumberFormatException, which is not a
        // JSONException, so it is not caught here and reaches the mapper's caller.
        return scheduleString;
    }

    /**
     * Loads one point by id without regard to its enabled flag and maps it fully, schedule text
     * included; the result is null when there is no such row or no database handle.
     */
    public static PointOfInterest getPointOfInterestById(String pointOfInterestId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
                "slug",
                "categoryId",
                "name",
                "orderNumber",
                "description",
                "address",
                "phone",
                "email",
                "website",
                "facebook",
                "twitter",
                "schedule",
                "prices",
                "others",
                "promoTitle",
                "promoText",
                "promoImage",
                "latitude",
                "longitude",
                "tip",
                "bookable",
                "coupon",
        };

        String selection = "id=?";
        String[] selectionArgs = {pointOfInterestId};
        PointOfInterest pointOfInterest = null;
        if(db != null) {
            Cursor cursor = db.query("pointOfInterest", projection, selection, selectionArgs, null, null, null);
            if(cursor.getCount() < 1) {
                cursor.close();
                mDbHelper.close();
                return null;
            }
            cursor.moveToFirst();
            pointOfInterest = getPointOfInterestFromCursor(cursor, context);
            cursor.close();
        }
        mDbHelper.close();
        return pointOfInterest;
    }

    /**
     * Makes one getPointOfInterestById call per id, in the order given. An id with no row adds
     * null at its position, so the result has the same length as the input array, and disabled
     * points are included.
     */
    public static ArrayList<PointOfInterest> getPointsOfInterestByPointsIds(Context context, String[] searchedPointsOfInterestIds) {
        ArrayList<PointOfInterest> pointOfInterest = new ArrayList<>();
        for (String pointId : searchedPointsOfInterestIds) {
            pointOfInterest.add(getPointOfInterestById(pointId, context));
        }
        return pointOfInterest;
    }
    /**
     * Enabled points of one category in orderNumber order, fully mapped; each row also triggers
     * the schedule language lookup.
     */
    public static ArrayList<PointOfInterest> getPointsOfInterestByCategoryId(String categoryId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
                "slug",
                "categoryId",
                "name",
                "orderNumber",
                "description",
                "address",
                "phone",
                "email",
                "website",
                "facebook",
                "twitter",
                "schedule",
                "prices",
                "others",
                "promoTitle",
                "promoText",
                "promoImage",
                "latitude",
                "longitude",
                "tip",
                "bookable",
                "coupon",
        };

        String selection = "categoryId=? AND enabled=?";
        String[] selectionArgs = {categoryId, "true"};
        String sortOrder = "orderNumber ASC";

        ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.query("pointOfInterest", projection, selection, selectionArgs, null, null, sortOrder);
            cursor.moveToFirst();
            pointsOfInterest = new ArrayList<>(cursor.getCount());
            for(int i = 0; i < cursor.getCount(); i++) {
                pointsOfInterest.add(getPointOfInterestFromCursor(cursor, context));
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return pointsOfInterest;
    }

    /**
     * Builds a paged SQL search from optional filters and maps the rows with the light mapper, so
     * translated fields other than name are null. Placeholders and argList grow together in the
     * order enabled, name, parent, keyword, and must stay aligned if conditions are reordered.
     * selectedPrice is unboxed, so it must not be null; a value of 0 applies no price filter.
     */
    public static ArrayList<PointOfInterest> getPointsOfInterestByCustomSearch(  String searchedKeyword,
                                                                                  String selectedKeyword,
                                                                                  Double selectedPrice,
                                                                                  String parentId,
                                                                                  int page,
                                                                                  int maxSize,
                                                                                  Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        ArrayList<String> argList = new ArrayList<>();
        argList.add("true");

        String query = "SELECT * FROM pointOfInterest WHERE enabled=?";
        // name holds the JSON of every translation, so LIKE matches the text in any language, and
        // '%' or '_' inside the keyword act as wildcards. SQLite's LIKE ignores case for ASCII
        // letters.
        if (searchedKeyword != null && searchedKeyword.length() > 0) {
            query += " AND name LIKE ?";
            argList.add("%" + searchedKeyword + "%");
        }

        if (parentId != null) {
            // Restricts results to points whose category is a direct child of parentId; points
            // filed directly under parentId, or further down the tree, are not included.
            query += " AND categoryId IN (SELECT id FROM category WHERE parentId = ?)";
            argList.add(parentId);
        }

        // A positive price is an upper bound, a negative one a lower bound
        if (selectedPrice > 0) {
            // The bound is concatenated into the SQL as the Double's text. Example: 20.0 gives
            // "price<=20.0", and -15.0 gives "price>=15.0".
            query += " AND price<=" + selectedPrice;
        }
        else if (selectedPrice < 0) {
            query += " AND price>=" + -selectedPrice;
        }
        if (selectedKeyword != null) {
            // Keeps points linked through keywordPoint to at least one keyword whose name contains
            // selectedKeyword.
            query += " AND id IN (SELECT pointOfInterestId FROM keywordPoint WHERE keywordId IN (SELECT id FROM keyword WHERE name LIKE ?))";
            argList.add("%" + selectedKeyword + "%");
        }

        query += " ORDER BY price DESC";

        // page is zero-based: page 2 with maxSize 10 gives "LIMIT 20,10", rows 21 to 30 of the
        // price-descending order. The offset is computed in int arithmetic.
        query += " LIMIT " + page * maxSize + "," + maxSize;

        String[] args = new String[argList.size()];
        args = argList.toArray(args);

        ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<>();
        if (db != null) {
            // rawQuery binds args to the "?" marks in order, while the price value and the limit
            // numbers are already part of the SQL text.
            Cursor cursor = db.rawQuery(query, args);
            cursor.moveToFirst();
            // On an empty result moveToFirst leaves the cursor after the last row, so this loop
            // adds nothing and an empty list is returned.
            while (!cursor.isAfterLast()) {
                pointsOfInterest.add(getMinimumPointOfInterestFromCursor(cursor, context));
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return pointsOfInterest;
    }
    /**
     * Free-text search that matches either the name JSON or the name of any linked keyword, using
     * the same word for both patterns. Results are fully mapped with schedule text, and since
     * there is no ORDER BY, row order is whatever SQLite returns.
     */
    public static ArrayList<PointOfInterest> getPointsOfInterestBySearch(String word, int page, int maxSize, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String query = "SELECT * FROM pointOfInterest WHERE enabled=? AND (name LIKE ? OR id IN (SELECT pointOfInterestId FROM keywordPoint WHERE keywordId IN (SELECT id FROM keyword WHERE name LIKE ?)))";
        // Same zero-based paging as getPointsOfInterestByCustomSearch: offset page*maxSize, at
        // most maxSize rows.
        query += " LIMIT " + page * maxSize + "," + maxSize;
        String[] selectionArgs = {"true", "%" + word + "%", "%" + word + "%"};

        ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.rawQuery(query, selectionArgs);
            cursor.moveToFirst();
            pointsOfInterest = new ArrayList<>(cursor.getCount());
            for(int i = 0; i < cursor.getCount(); i++) {
                pointsOfInterest.add(getPointOfInterestFromCursor(cursor, context));
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return pointsOfInterest;
    }

    /**
     * Ids only, as strings, of the enabled points in a category, with no sort order.
     */
    public static ArrayList<String> getPointsOfInterestIdsByCategoryId(String categoryId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
        };

        String selection = "categoryId=? AND enabled=?";
        String[] selectionArgs = {categoryId, "true"};

        ArrayList<String> pointsOfInterestIds = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.query("pointOfInterest", projection, selection, selectionArgs, null, null, null);
            cursor.moveToFirst();
            pointsOfInterestIds = new ArrayList<>(cursor.getCount());
            for(int i = 0; i < cursor.getCount(); i++) {
                pointsOfInterestIds.add(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return pointsOfInterestIds;
    }

    /**
     * Translated name of one point. Unlike the mappers, a JSON null comes back here as the text
     * "null", while a missing row, missing key or non-JSON column leaves "" through the empty
     * catch.
     */
    public static String getPointOfInterestNameById(String pointOfInterestId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "name",
        };

        String selection = "id=?";
        String[] selectionArgs = {pointOfInterestId};
        String pointOfInterestName = "";
        if(db != null) {
            Cursor cursor = db.query("pointOfInterest", projection, selection, selectionArgs, null, null, null);
            cursor.moveToFirst();
            SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
            String selectedLanguageId = sharedPref.getString("selectedLanguageId", "");

            try {
                JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                pointOfInterestName = jsonData.getString(selectedLanguageId);
            } catch (Exception e) {
            }

            cursor.close();
        }
        mDbHelper.close();
        return pointOfInterestName;
    }

    /**
     * Enabled points with a usable promotion, in orderNumber order. The SQL drops rows whose
     * promoTitle is exactly "[]", contains an empty string "" anywhere, or contains null anywhere,
     * so one empty translation removes the row for every language.
     */
    public static ArrayList<PointOfInterest> getPointsOfInterestWithPromo(Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
                "slug",
                "categoryId",
                "name",
                "orderNumber",
                "description",
                "address",
                "phone",
                "email",
                "website",
                "facebook",
                "twitter",
                "schedule",
                "prices",
                "others",
                "promoTitle",
                "promoText",
                "promoImage",
                "latitude",
                "longitude",
                "tip",
                "bookable",
                "coupon",
        };

        // NOT LIKE on a NULL promoTitle yields NULL, which the WHERE clause treats as false, so
        // rows without any title are excluded as well.
        String selection = "enabled=? AND promoTitle NOT LIKE ? AND promoTitle NOT LIKE ? AND promoTitle NOT LIKE ?";
        String[] selectionArgs = {"true", "[]", "%\"\"%", "%null%"};
        String sortOrder = "orderNumber ASC";

        ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.query("pointOfInterest", projection, selection, selectionArgs, null, null, sortOrder);
            cursor.moveToFirst();
            pointsOfInterest = new ArrayList<>(cursor.getCount());
            for(int i = 0; i < cursor.getCount(); i++) {
                PointOfInterest pointOfInterest = getPointOfInterestFromCursor(cursor, context);
                // After mapping, both title and text in the selected language must be non-empty.
                // Example: title {"1":"Sale","2":"Oferta"} with text lacking key "2" passes the
                // SQL, but with language "2" selected the text resolves to "" and the point is
                // skipped.
                if(pointOfInterest.getPromoTitle().length() > 0 && pointOfInterest.getPromoText().length() > 0)
                    pointsOfInterest.add(pointOfInterest);
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return pointsOfInterest;
    }

    /**
     * Counts with the same SQL filter as getPointsOfInterestWithPromo but without the per-language
     * title and text check, so for the same data it can be larger than that list's size and never
     * smaller.
     */
    public static long getPointsOfInterestNumberWithPromo(Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String selection = "enabled=? AND promoTitle NOT LIKE ? AND promoTitle NOT LIKE ? AND promoTitle NOT LIKE ?";
        String[] selectionArgs = {"true", "[]", "%\"\"%", "%null%"};

        // queryNumEntries runs a COUNT query with the given selection and arguments, so no cursor
        // is handled in this method.
        long count = DatabaseUtils.queryNumEntries(db, "pointOfInterest", selection, selectionArgs);
        mDbHelper.close();

        return count;
    }
    /**
     * Category-limited promo list. Its SQL lacks the "[]" pattern, but a title stored as "[]" is a
     * JSON array, fails to parse as an object, resolves to "" and is removed by the check below,
     * so the result equals the unscoped list restricted to one category.
     */
    public static ArrayList<PointOfInterest> getPointsOfInterestWithPromoByCategoryId(String categoryId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
                "slug",
                "categoryId",
                "name",
                "orderNumber",
                "description",
                "address",
                "phone",
                "email",
                "website",
                "facebook",
                "twitter",
                "schedule",
                "prices",
                "others",
                "promoTitle",
                "promoText",
                "promoImage",
                "latitude",
                "longitude",
                "tip",
                "bookable",
                "coupon",
        };

        String selection = "enabled=? AND categoryId=? AND promoTitle NOT LIKE ? AND promoTitle NOT LIKE ?";
        // The arguments line up with the placeholders: enabled, then the category, then the two
        // promoTitle patterns.
        String[] selectionArgs = {"true", categoryId, "%\"\"%", "%null%"};
        String sortOrder = "orderNumber ASC";

        ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.query("pointOfInterest", projection, selection, selectionArgs, null, null, sortOrder);
            cursor.moveToFirst();
            pointsOfInterest = new ArrayList<>(cursor.getCount());
            for(int i = 0; i < cursor.getCount(); i++) {
                PointOfInterest pointOfInterest = getPointOfInterestFromCursor(cursor, context);
                if(pointOfInterest.getPromoTitle().length() > 0 && pointOfInterest.getPromoText().length() > 0)
                    pointsOfInterest.add(pointOfInterest);
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return pointsOfInterest;
    }

    /**
     * Reads the raw schedule JSON of one point and converts it with getScheduleDates. There is no
     * count check before the read, so the id must exist; the enabled flag is not consulted.
     */
    public static ArrayList<ArrayList<Date[]>> getPointsOfInterestScheduleDates(String pointId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "schedule",
        };

        String selection = "id=?";
        String[] selectionArgs = {pointId};
        String scheduleJson = "";
        if(db != null) {
            Cursor cursor = db.query("pointOfInterest", projection, selection, selectionArgs, null, null, null);
            cursor.moveToFirst();
            scheduleJson = cursor.getString(cursor.getColumnIndexOrThrow("schedule"));
            cursor.close();
        }
        mDbHelper.close();

        return getScheduleDates(scheduleJson);
    }

    /**
     * Converts schedule JSON into seven lists, index 0 for Monday through 6 for Sunday, each
     * holding [open, close] Date pairs. Only hour and minute are set on Calendars created during
     * the call, so the dates fall on the current day and carry the seconds and milliseconds of
     * that moment; compare them only as times of day.
     */
    private static ArrayList<ArrayList<Date[]>> getScheduleDates(String schedule) {
        // Eight slots for the eight bits; unlike getScheduleText there is no end marker, because
        // runs of days are not needed here.
        int[] days = new int[8];

        ArrayList<ArrayList<Date[]>> daysRanges = new ArrayList<>();
        // All seven lists exist even when the JSON is empty or invalid, so callers can index 0 to
        // 6 without a size check.
        for(int i = 0; i < 7; i++) {
            daysRanges.add(new ArrayList<Date[]>());
        }

        try {
            JSONObject timetables = new JSONObject(schedule);

            Iterator<String> iterator = timetables.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();

                // Each key is a bitmask of days, highest bit first
                int rest = Integer.parseInt(key);
                // Same bit decoding as getScheduleText: j=1 is the 64 bit (Monday) and j=7 the 1
                // bit (Sunday).
                for(int i = 128, j = 0; i > 0; i /= 2, j++)
                    if(rest >= i) {
                        rest -= i;
                        days[j] = 1;
                    }
                    else {
                        days[j] = 0;
                    }

                JSONArray rangesArray = timetables.getJSONArray(key);

                // The two Calendars are reused for every range of this key; getTime returns a new
                // Date on each call, so later set calls do not change ranges already stored.
                Calendar startHour = Calendar.getInstance();
                Calendar endHour = Calendar.getInstance();

                for(int i = 0; i < rangesArray.length(); i++) {
                    JSONArray timesJSONArray = rangesArray.getJSONArray(i);
                    int startHourInt = timesJSONArray.getInt(0);
                    int endHourInt = timesJSONArray.getInt(1);
                    // Minutes are split as in getScheduleText: 1080 gives hour 18 and minute 0.
                    int hour = startHourInt / 60;
                    int minute = startHourInt - hour * 60;
                    startHour.set(Calendar.HOUR_OF_DAY, hour);
                    startHour.set(Calendar.MINUTE, minute);
                    hour = endHourInt / 60;
                    minute = endHourInt - hour * 60;
                    endHour.set(Calendar.HOUR_OF_DAY, hour);
                    endHour.set(Calendar.MINUTE, minute);

                    for(int j = 0; j < days.length; j++) {
                        if(days[j] == 1) {
                            Date[] range = {startHour.getTime(), endHour.getTime()};
                            // j-1 shifts Monday to list 0. Keys are expected to use only the bits
                            // 1 to 64; a set 128 bit reaches index -1 and throws
                            // IndexOutOfBoundsException, which the JSONException catch does not
                            // handle. Example: key "3" with [[600,1080]] adds a 10:00 to 18:00
                            // pair to lists 5 and 6, Saturday and Sunday.
                            daysRanges.get(j - 1).add(range);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error prints the stack trace and returns the lists as filled so far, without
            // the ranges of the remaining keys.
            e.printStackTrace();
        }

        return daysRanges;
    }

    /**
     * File name of an image by its id; null when no row matches, and "" when no database handle is
     * obtained.
     */
    public static String getImageNameById(String imageId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "name",
        };

        String selection = "id=?";
        String[] selectionArgs = {imageId};
        String imageName = "";
        if(db != null) {
            Cursor cursor = db.query("image", projection, selection, selectionArgs, null, null, null);
            if(cursor.getCount() < 1) {
                cursor.close();
                mDbHelper.close();
                return null;
            }
            cursor.moveToFirst();
            imageName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            cursor.close();
        }
        mDbHelper.close();
        return imageName;
    }

    /**
     * Names of a point's images in orderNumber order; empty when it has none.
     */
    public static ArrayList<String> getImagesByPointOfInterestId(String pointOfInterestId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "name",
        };

        String selection = "pointOfInterestId=?";
        String[] selectionArgs = {pointOfInterestId};
        String sortOrder = "orderNumber ASC";
        ArrayList<String> imagesNames = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.query("image", projection, selection, selectionArgs, null, null, sortOrder);
            cursor.moveToFirst();
            imagesNames = new ArrayList<>(cursor.getCount());
            for(int i = 0; i < cursor.getCount(); i++) {
                imagesNames.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return imagesNames;
    }

    /**
     * Looks the image up by name rather than id and reads its is360 text flag.
     */
    public static boolean isImage360(String imageName, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "is360",
        };

        String selection = "name=?";
        String[] selectionArgs = {imageName};
        boolean is360 = false;
        if(db != null) {
            Cursor cursor = db.query("image", projection, selection, selectionArgs, null, null, null);
            cursor.moveToFirst();
            // If no image has that name, reading the empty cursor throws and the catch leaves
            // false; when names repeat, the first row returned decides.
            try {
                is360 = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("is360")));
            } catch (Exception e) {}
            cursor.close();
        }
        mDbHelper.close();
        return is360;
    }

    /**
     * Same lookup as isImage360 for the allowZoom flag; false for an unknown name or for any value
     * other than "true".
     */
    public static boolean isImageZoomable(String imageName, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "allowZoom",
        };

        String selection = "name=?";
        String[] selectionArgs = {imageName};
        boolean isZoomable = false;
        if(db != null) {
            Cursor cursor = db.query("image", projection, selection, selectionArgs, null, null, null);
            cursor.moveToFirst();
            try {
                isZoomable = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("allowZoom")));
            } catch (Exception e) {}
            cursor.close();
        }
        mDbHelper.close();
        return isZoomable;
    }

    /**
     * Builds a Route from its row plus two further queries for its ordered point ids and its
     * ordered path coordinates. Returns null when the id is unknown; there is no enabled filter on
     * routes.
     */
    public static Route getRouteById(String routeId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
                "parentId",
                "name",
                "position",
        };

        String selection = "id=?";
        String[] selectionArgs = {routeId};
        Route route = null;
        if(db != null) {
            Cursor cursor = db.query("route", projection, selection, selectionArgs, null, null, null);
            if(cursor.getCount() < 1) {
                cursor.close();
                mDbHelper.close();
                return null;
            }
            cursor.moveToFirst();
            SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
            String selectedLanguageId = sharedPref.getString("selectedLanguageId", "");

            String name;
            try {
                JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                name = jsonData.getString(selectedLanguageId);
                if(name.equals("null"))
                    name = "";
            } catch (Exception e) {
                name = "";
            }

            // The id is read once as text to key the two sub-queries, and again as an int for the
            // Route itself.
            String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            route = new Route(
                    cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("parentId")),
                    name,
                    cursor.getInt(cursor.getColumnIndexOrThrow("position")),
                    getRoutePointsOfInterestIds(id, context),
                    getRoutePath(id, context)
            );
            cursor.close();
        }
        mDbHelper.close();
        return route;
    }

    /**
     * All routes whose parentId equals the category id, ordered by position and each assembled
     * like getRouteById. A category with N routes therefore costs 2N extra queries, and the
     * language preference is read again for each route.
     */
    public static ArrayList<Route> getRoutesByCategoryId(String categoryId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
                "parentId",
                "name",
                "position",
        };

        // Routes are matched on parentId, so categoryId here is the route's parent category id; no
        // enabled column is checked.
        String selection = "parentId=?";
        String[] selectionArgs = {categoryId};
        String sortOrder = "position ASC";
        ArrayList<Route> routes = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.query("route", projection, selection, selectionArgs, null, null, sortOrder);
            cursor.moveToFirst();
            routes = new ArrayList<>(cursor.getCount());
            for(int i = 0; i < cursor.getCount(); i++) {
                SharedPreferences sharedPref = context.getSharedPreferences(
                        context.getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
                String selectedLanguageId = sharedPref.getString("selectedLanguageId", "");

                String name;
                try {
                    JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    name = jsonData.getString(selectedLanguageId);
                    if(name.equals("null"))
                        name = "";
                } catch (Exception e) {
                    name = "";
                }

                String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                Route route = new Route(
                        cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("parentId")),
                        name,
                        cursor.getInt(cursor.getColumnIndexOrThrow("position")),
                        getRoutePointsOfInterestIds(id, context),
                        getRoutePath(id, context)
                );
                routes.add(route);
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return routes;
    }

    /**
     * Point ids of a route in stop order (position ASC); a point visited twice appears twice. The
     * ids are not checked against the pointOfInterest table.
     */
    public static ArrayList<String> getRoutePointsOfInterestIds(String routeId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "routeId",
                "pointOfInterestId",
                "position",
        };

        String selection = "routeId=?";
        String[] selectionArgs = {routeId};
        String sortOrder = "position ASC";
        ArrayList<String> pointsOfInterestIds = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.query("routePoint", projection, selection, selectionArgs, null, null, sortOrder);
            cursor.moveToFirst();
            for(int i = 0; i < cursor.getCount(); i++) {
                String pointId = cursor.getString(cursor.getColumnIndexOrThrow("pointOfInterestId"));
                pointsOfInterestIds.add(pointId);
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return pointsOfInterestIds;
    }

    /**
     * Path of a route as one two-entry map per coordinate row, keyed "latitude" and "longitude",
     * in position order. An unknown route gives an empty path.
     */
    public static ArrayList<HashMap<String, Double>> getRoutePath(String routeId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "routeId",
                "latitude",
                "longitude",
                "position",
        };

        String selection = "routeId=?";
        String[] selectionArgs = {routeId};
        String sortOrder = "position ASC";
        ArrayList<HashMap<String, Double>> path = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.query("routeCoordinates", projection, selection, selectionArgs, null, null, sortOrder);
            cursor.moveToFirst();
            for(int i = 0; i < cursor.getCount(); i++) {
                HashMap<String, Double> coordinates = new HashMap<>(2);
                coordinates.put("latitude", cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
                coordinates.put("longitude", cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
                path.add(coordinates);
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return path;
    }

    /**
     * All favorite point ids with no sort order, so the order is whatever SQLite returns;
     * duplicate rows from insertFavorite appear more than once. The ids are not checked against
     * existing or enabled points.
     */
    public static ArrayList<String> getFavoritesPointsOfInterestIds(Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "pointOfInterestId",
        };

        ArrayList<String> favoritePointsOfInterestIds = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.query("favorite", projection, null, null, null, null, null);
            cursor.moveToFirst();
            favoritePointsOfInterestIds = new ArrayList<>(cursor.getCount());
            for(int i = 0; i < cursor.getCount(); i++) {
                favoritePointsOfInterestIds.add(cursor.getString(cursor.getColumnIndexOrThrow("pointOfInterestId")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return favoritePointsOfInterestIds;
    }

    public static long getFavoritesPointsOfInterestCount(Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Counts favorite rows, so duplicate rows for one point are each counted.
        long count = DatabaseUtils.queryNumEntries(db, "favorite", null, null);

        mDbHelper.close();

        return count;
    }

    /**
     * Queued action strings with no sort order specified; deleteAction removes entries by their
     * exact text.
     */
    public static ArrayList<String> getActions(Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "data",
        };

        ArrayList<String> actions = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.query("action", projection, null, null, null, null, null);
            cursor.moveToFirst();
            actions = new ArrayList<>(cursor.getCount());
            for(int i = 0; i < cursor.getCount(); i++) {
                actions.add(cursor.getString(cursor.getColumnIndexOrThrow("data")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return actions;
    }

    /**
     * Every keyword name, highest id first.
     */
    public static ArrayList<String> getKeywords(Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        ArrayList<String> keywords = new ArrayList<>();
        String[] projection = {
                "_id",
                "id",
                "name",
        };

        if(db != null) {
            Cursor cursor = db.query("keyword", projection, null, null, null, null, "id DESC");
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                keywords.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return keywords;
    }

    /**
     * Keyword name for an id; null for an unknown id, "" when no database handle is obtained.
     */
    public static String getKeywordById(String keywordId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
                "name",
        };

        String selection = "id=?";
        String[] selectionArgs = {keywordId};
        String keywordName = "";
        if(db != null) {
            Cursor cursor = db.query("keyword", projection, selection, selectionArgs, null, null, null);
            if(cursor.getCount() < 1) {
                cursor.close();
                mDbHelper.close();
                return null;
            }
            cursor.moveToFirst();
            keywordName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            cursor.close();
        }
        mDbHelper.close();
        return keywordName;
    }

    /**
     * Finds a keyword linked to the given point whose name contains query and returns its id as
     * text. With several matches the first row SQLite returns is used, since there is no ORDER BY.
     */
    public static String getKeywordIdBySearch(String query, String pointOfInterestId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String selection = "SELECT * FROM keyword WHERE " +
                "name LIKE ? AND id IN (SELECT keywordId FROM keywordPoint WHERE pointOfInterestId =?)";
        // query is wrapped in '%' only, so '%' or '_' inside it also act as wildcards.
        String[] selectionArgs = {"%" + query + "%", pointOfInterestId};

        // "-1" is returned when no keyword matches or no database handle is obtained.
        String keywordId = "-1";

        if (db != null) {
            Cursor cursor = db.rawQuery(selection, selectionArgs);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                keywordId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            }
            cursor.close();
        }
        mDbHelper.close();
        return keywordId;
    }

    /**
     * Every stored app mapped to an App object. The query has no sort order; position is passed
     * through in each App rather than applied here.
     */
    public static ArrayList<App> getApps(Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "name",
                "link",
                "image",
                "latitude",
                "longitude",
                "position",
        };

        ArrayList<App> apps = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.query("app", projection, null, null, null, null, null);
            cursor.moveToFirst();
            apps = new ArrayList<>(cursor.getCount());
            for(int i = 0; i < cursor.getCount(); i++) {
                App app = new App(
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("link")),
                        cursor.getString(cursor.getColumnIndexOrThrow("image")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("position"))
                );
                apps.add(app);
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return apps;
    }

    /**
     * Stored suggestions as id and text pairs, in no specified order.
     */
    public static ArrayList<Suggestion> getSuggestions(Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "suggestionId",
                "suggestionText",
        };

        ArrayList<Suggestion> suggestions = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.query("suggestion", projection, null, null, null, null, null);
            cursor.moveToFirst();
            suggestions = new ArrayList<>(cursor.getCount());
            for(int i = 0; i < cursor.getCount(); i++) {
                Suggestion suggestion = new Suggestion(
                        cursor.getString(cursor.getColumnIndexOrThrow("suggestionId")),
                        cursor.getString(cursor.getColumnIndexOrThrow("suggestionText"))
                );
                suggestions.add(suggestion);
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return suggestions;
    }

    /**
     * Enabled points that own at least one image whose is360 is "true". The IN subquery lists each
     * point once even when it has several such images, and rows are fully mapped with no ORDER BY.
     */
    public static ArrayList<PointOfInterest> getPointsOfInterestWith360Photos(Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String selection = "SELECT * FROM pointOfInterest WHERE enabled=? AND id IN (SELECT pointOfInterestId FROM image WHERE is360=?)";
        String[] selectionArgs = {"true", "true"};

        ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.rawQuery(selection, selectionArgs);
            cursor.moveToFirst();
            pointsOfInterest = new ArrayList<>(cursor.getCount());
            for(int i = 0; i < cursor.getCount(); i++) {
                pointsOfInterest.add(getPointOfInterestFromCursor(cursor, context));
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return pointsOfInterest;
    }

    /**
     * Uses the same WHERE clause as getPointsOfInterestWith360Photos, whose list is not filtered
     * further, so the two agree for the same data.
     */
    public static long getPointsOfInterestCountWith360Photos(Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String selection = "SELECT COUNT(*) FROM pointOfInterest WHERE enabled=? AND id IN (SELECT pointOfInterestId FROM image WHERE is360=?)";
        String[] selectionArgs = {"true", "true"};

        Cursor cursor = db.rawQuery(selection, selectionArgs);
        cursor.moveToFirst();
        // COUNT(*) always returns exactly one row, so reading column 0 after moveToFirst needs no
        // count check.
        long count = cursor.getLong(0);
        cursor.close();
        mDbHelper.close();
        return count;
    }

    /**
     * Category-limited variant of getPointsOfInterestWith360Photos; the category argument comes
     * first in selectionArgs to match its position in the SQL.
     */
    public static ArrayList<PointOfInterest> getPointsOfInterestWith360PhotosByCategoryId(String categoryId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String selection = "SELECT * FROM pointOfInterest WHERE categoryId=? AND " +
                "enabled=? AND id IN (SELECT pointOfInterestId FROM image WHERE is360=?)";
        String[] selectionArgs = {categoryId, "true", "true"};

        ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<>();
        if(db != null) {
            Cursor cursor = db.rawQuery(selection, selectionArgs);
            cursor.moveToFirst();
            pointsOfInterest = new ArrayList<>(cursor.getCount());
            for(int i = 0; i < cursor.getCount(); i++) {
                pointsOfInterest.add(getPointOfInterestFromCursor(cursor, context));
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return pointsOfInterest;
    }

    /**
     * Removes every favorite row for the id, so duplicates go together; an id that was never
     * stored changes nothing.
     */
    public static void deleteFavorite(String pointOfInterestId, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String selection = "pointOfInterestId=?";
        String[] selectionArgs = {pointOfInterestId};
        if(db != null)
            db.delete("favorite", selection, selectionArgs);

        mDbHelper.close();
    }

    /**
     * Deletes all queued actions whose text equals action exactly.
     */
    public static void deleteAction(String action, Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String selection = "data=?";
        String[] selectionArgs = {action};
        if(db != null)
            db.delete("action", selection, selectionArgs);

        mDbHelper.close();
    }

    /**
     * Empties the app table; errors are printed and swallowed, so the helper is still closed
     * afterwards.
     */
    public static void clearApps(Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        try {
            String selection = "name LIKE ?";
            // LIKE "%%" matches any non-null name, so every row is deleted except those whose name
            // is NULL, for which LIKE yields NULL.
            String[] selectionArgs = {"%%"};
            if (db != null)
                db.delete("app", selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mDbHelper.close();
    }

    /**
     * Same as clearApps for the suggestion table, matching on suggestionText, so rows with a NULL
     * suggestionText stay.
     */
    public static void clearSuggestions(Context context) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        try {
            String selection = "suggestionText LIKE ?";
            String[] selectionArgs = {"%%"};
            if (db != null)
                db.delete("suggestion", selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mDbHelper.close();
    }

    /**
     * Enabled categories whose slug matches the given pattern, ordered by position and localised
     * through getCategoryFromCursor.
     */
    public static ArrayList<Category> getCategoriesBySlug(Context context, String slug) {
        CityContentContract.CityContentDbHelper mDbHelper = new CityContentContract().createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "id",
                "slug",
                "parentId",
                "name",
                "position",
                "pointsOrder",
                "imageName",
                "iconName",
                "highlighted",
                "showGallery",
                "hideAll",
                "hideMap",
        };

        String selection = "slug LIKE ? AND " +
                "enabled=?";
        // slug is passed to LIKE unchanged, so without wildcards it acts as an equality test that
        // ignores ASCII case, and with '%' or '_' it becomes a pattern.
        String[] selectionArgs = {slug, "true"};
        String sortOrder = "position ASC";
        ArrayList<Category> categories = new ArrayList<>();
        if (db != null) {
            Cursor cursor = db.query("category", projection, selection, selectionArgs, null, null, sortOrder);
            cursor.moveToFirst();
            categories = new ArrayList<>(cursor.getCount());
            for (int i = 0; i < cursor.getCount(); i++) {
                categories.add(getCategoryFromCursor(cursor, context));
                cursor.moveToNext();
            }
            cursor.close();
        }
        mDbHelper.close();
        return categories;
    }
}
