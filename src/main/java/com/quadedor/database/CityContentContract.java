/*
 * Defines the schema of the city content SQLite database: nested contracts name each table and its
 * columns, private strings build CREATE TABLE and DROP TABLE statements from those names, and an
 * inner SQLiteOpenHelper runs them. A helper comes from createHelper; opening its database runs
 * onCreate for a new file, or onUpgrade or onDowngrade when the stored version differs from
 * VERSION_CODE. Every table gets an integer _id primary key from BaseColumns, and several add a
 * separate text id column marked UNIQUE. dropDatabase removes every table, while restartDatabase
 * rebuilds the content tables but keeps favorite and action rows.
 */
package com.quadedor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.quadedor.manager.SharedPreferencesManager;

/**
 * CityContentDbHelper is an inner, non-static class, so it needs an enclosing instance of this
 * class; createHelper supplies one.
 */
public final class CityContentContract {

    /**
     * <p>Contract for the table {@code Language}.</p>
     */
    public static abstract class Language implements BaseColumns {

        /**
         * Used by both the CREATE and the DROP statement; onUpgrade never renames tables, so
         * changing this value only affects databases created afterwards, while existing files keep
         * the table under its old name.
         */
        public static final String TABLE_NAME = "language";

        public static final String COLUMN_NAME_NULLABLE = "nullable";

        /**
         * Declared TEXT with no constraint, so two languages may share a code.
         */
        public static final String COLUMN_NAME_CODE = "code";

        public static final String COLUMN_NAME_NAME = "name";

        /**
         * Distinct from the inherited _ID ("_id"), which is the INTEGER PRIMARY KEY; this column
         * is TEXT UNIQUE, so inserting a second row with an equal id violates the constraint
         * unless the insert uses a conflict algorithm such as replace. SQLite lets several rows
         * hold NULL here despite UNIQUE.
         */
        public static final String COLUMN_NAME_ID = "id";
    }

    /**
     * <p>Contract for the table {@code Category}.</p>
     */
    public static abstract class Category implements BaseColumns {

        /**
         * Every Category column except _id is declared TEXT, including the numeric and flag-like
         * ones.
         */
        public static final String TABLE_NAME = "category";

        public static final String COLUMN_NAME_NULLABLE = "nullable";

        public static final String COLUMN_NAME_SLUG = "slug";

        /**
         * Stored as TEXT with no foreign key declared, so the schema does not check that the value
         * matches any existing row.
         */
        public static final String COLUMN_NAME_PARENT_ID = "parentId";

        public static final String COLUMN_NAME_NAME = "name";

        /**
         * With TEXT affinity, a number written here is kept as text and ORDER BY compares strings:
         * "10" sorts before "9". Ordering numerically needs a cast in the query, e.g.
         * CAST(position AS INTEGER).
         */
        public static final String COLUMN_NAME_POSITION = "position";

        /**
         * TEXT like position, so the same string ordering rules apply to any value stored here.
         */
        public static final String COLUMN_NAME_POINTS_ORDER = "pointsOrder";

        public static final String COLUMN_NAME_IMAGE_NAME = "imageName";

        public static final String COLUMN_NAME_ICON_NAME = "iconName";

        /**
         * A number written to this TEXT column is stored in text form, e.g. 1 becomes "1";
         * Cursor.getInt converts it back when read.
         */
        public static final String COLUMN_NAME_HIGHLIGHTED = "highlighted";

        public static final String COLUMN_NAME_ENABLED = "enabled";

        public static final String COLUMN_NAME_SHOW_GALLERY = "showGallery";

        public static final String COLUMN_NAME_HIDE_ALL = "hideAll";

        public static final String COLUMN_NAME_HIDE_MAP = "hideMap";

        /**
         * TEXT UNIQUE, as in Language; a duplicate id fails the insert unless the caller picks a
         * conflict algorithm.
         */
        public static final String COLUMN_NAME_ID = "id";
    }

    /**
     * <p>Contract for the table {@code PointOfInterest}.</p>
     */
    public static abstract class PointOfInterest implements BaseColumns {

        /**
         * Databases created before version 8 got the price column through onUpgrade rather than
         * through the CREATE statement.
         */
        public static final String TABLE_NAME = "pointOfInterest";

        public static final String COLUMN_NAME_NULLABLE = "nullable";

        public static final String COLUMN_NAME_SLUG = "slug";

        /**
         * No foreign key is declared, so a point can name a category id that no Category row
         * holds, and deleting a category leaves its points in place.
         */
        public static final String COLUMN_NAME_CATEGORY_ID = "categoryId";

        public static final String COLUMN_NAME_NAME = "name";

        /**
         * TEXT, so ordering by it is lexical: "12" comes before "3".
         */
        public static final String COLUMN_NAME_ORDER_NUMBER = "orderNumber";

        public static final String COLUMN_NAME_DESCRIPTION = "description";

        public static final String COLUMN_NAME_ADDRESS = "address";

        public static final String COLUMN_NAME_PHONE = "phone";

        public static final String COLUMN_NAME_EMAIL = "email";

        public static final String COLUMN_NAME_WEBSITE = "website";

        public static final String COLUMN_NAME_FACEBOOK = "facebook";

        public static final String COLUMN_NAME_TWITTER = "twitter";

        public static final String COLUMN_NAME_SCHEDULE = "schedule";

        /**
         * Declared TEXT, unlike price, which is the only REAL column in the schema.
         */
        public static final String COLUMN_NAME_PRICES = "prices";

        /**
         * Added both to the CREATE statement and to the ALTER run by onUpgrade for versions below
         * 8; both must change together, or fresh installs and upgraded installs end up with
         * different columns. Rows that existed before the ALTER hold NULL here.
         */
        public static final String COLUMN_NAME_PRICE = "price";

        public static final String COLUMN_NAME_OTHERS = "others";

        public static final String COLUMN_NAME_PROMO_TITLE = "promoTitle";

        public static final String COLUMN_NAME_PROMO_TEXT = "promoText";

        public static final String COLUMN_NAME_PROMO_IMAGE = "promoImage";

        /**
         * Stored as text; Cursor.getDouble parses it back, but SQL comparisons and ORDER BY on it
         * compare strings, so "9.5" sorts after "10.2".
         */
        public static final String COLUMN_NAME_LATITUDE = "latitude";

        public static final String COLUMN_NAME_LONGITUDE = "longitude";

        public static final String COLUMN_NAME_ENABLED = "enabled";

        public static final String COLUMN_NAME_TIP = "tip";

        public static final String COLUMN_NAME_BOOKABLE = "bookable";

        public static final String COLUMN_NAME_COUPON = "coupon";

        /**
         * TEXT UNIQUE; the integer _id is a separate value assigned by SQLite.
         */
        public static final String COLUMN_NAME_ID = "id";
    }

    /**
     * <p>Contract for the table {@code Image}.</p>
     */
    public static abstract class Image implements BaseColumns {

        /**
         * Linked to points of interest only through pointOfInterestId; nothing in the schema
         * removes images when their point goes away.
         */
        public static final String TABLE_NAME = "image";

        public static final String COLUMN_NAME_NULLABLE = "nullable";

        /**
         * No UNIQUE here, so one point of interest may own any number of images.
         */
        public static final String COLUMN_NAME_POINT_OF_INTEREST_ID = "pointOfInterestId";

        public static final String COLUMN_NAME_NAME = "name";

        public static final String COLUMN_NAME_DESCRIPTION = "description";

        /**
         * TEXT, so sorting images by this column compares strings: "10" before "2".
         */
        public static final String COLUMN_NAME_ORDER_NUMBER = "orderNumber";

        /**
         * TEXT like every other Image column; a number or flag written here is stored in text
         * form.
         */
        public static final String COLUMN_NAME_IS_360 = "is360";

        public static final String COLUMN_NAME_ALLOW_ZOOM = "allowZoom";

        /**
         * TEXT UNIQUE, separate from the integer _id.
         */
        public static final String COLUMN_NAME_ID = "id";
    }

    /**
     * <p>Contract for the table {@code Route}.</p>
     */
    public static abstract class Route implements BaseColumns {

        /**
         * Routes use the same id, parentId, name and position layout as Category, with every
         * column TEXT.
         */
        public static final String TABLE_NAME = "route";

        public static final String COLUMN_NAME_NULLABLE = "nullable";

        /**
         * No foreign key, so the value is not checked against other Route rows.
         */
        public static final String COLUMN_NAME_PARENT_ID = "parentId";

        public static final String COLUMN_NAME_NAME = "name";

        public static final String COLUMN_NAME_POSITION = "position";

        /**
         * TEXT UNIQUE, so each route id appears once.
         */
        public static final String COLUMN_NAME_ID = "id";
    }

    /**
     * <p>Contract for the table {@code RoutePoint}.</p>
     */
    public static abstract class RoutePoint implements BaseColumns {

        /**
         * Has no text id column; rows are identified only by _id, and with no UNIQUE constraint
         * the same routeId and pointOfInterestId pair can be stored more than once.
         */
        public static final String TABLE_NAME = "routePoint";

        public static final String COLUMN_NAME_NULLABLE = "nullable";

        public static final String COLUMN_NAME_ROUTE_ID = "routeId";

        public static final String COLUMN_NAME_POINT_OF_INTEREST_ID = "pointOfInterestId";

        /**
         * Gives the place of a point within its route; being TEXT, "10" sorts before "2" unless
         * the query casts it.
         */
        public static final String COLUMN_NAME_POSITION = "position";
    }

    /**
     * <p>Contract for the table {@code RouteCoordinates}.</p>
     */
    public static abstract class RouteCoordinates implements BaseColumns {

        /**
         * Holds the coordinate sequence of each route, one row per coordinate, with no text id
         * column.
         */
        public static final String TABLE_NAME = "routeCoordinates";

        public static final String COLUMN_NAME_NULLABLE = "nullable";

        public static final String COLUMN_NAME_ROUTE_ID = "routeId";

        public static final String COLUMN_NAME_LATITUDE = "latitude";

        public static final String COLUMN_NAME_LONGITUDE = "longitude";

        /**
         * Orders the coordinates of one route; text ordering applies, so position "10" sorts
         * before "9".
         */
        public static final String COLUMN_NAME_POSITION = "position";
    }

    /**
     * <p>Contract for the table {@code Favorite}.</p>
     */
    public static abstract class Favorite implements BaseColumns {

        /**
         * Not touched by restartDatabase, so its rows survive a content rebuild; only dropDatabase
         * removes the table.
         */
        public static final String TABLE_NAME = "favorite";

        public static final String COLUMN_NAME_NULLABLE = "nullable";

        /**
         * No UNIQUE constraint, so the same point can be stored twice.
         */
        public static final String COLUMN_NAME_POINT_OF_INTEREST_ID = "pointOfInterestId";
    }

    /**
     * <p>Contract for the table {@code Action}.</p>
     */
    public static abstract class Action implements BaseColumns {

        /**
         * Kept across restartDatabase like Favorite, and dropped only by dropDatabase.
         */
        public static final String TABLE_NAME = "action";

        public static final String COLUMN_NAME_NULLABLE = "nullable";

        /**
         * A single TEXT column, so any payload must be written as text.
         */
        public static final String COLUMN_NAME_DATA = "data";
    }

    /**
     * <p>Contract for the table {@code Keyword}.</p>
     */
    public static abstract class Keyword implements BaseColumns {

        /**
         * Keyword rows are linked to points of interest through KeywordPoint.
         */
        public static final String TABLE_NAME = "keyword";

        public static final String COLUMN_NAME_NULLABLE = "nullable";

        public static final String COLUMN_NAME_NAME = "name";

        /**
         * TEXT UNIQUE, so each keyword id appears once.
         */
        public static final String COLUMN_NAME_ID = "id";
    }

    /**
     * <p>Contract for the table {@code KeywordPoint}.</p>
     */
    public static abstract class KeywordPoint implements BaseColumns {

        /**
         * Each row pairs one keyword id with one point-of-interest id; no constraint prevents
         * duplicate pairs.
         */
        public static final String TABLE_NAME = "keywordPoint";

        public static final String COLUMN_NAME_NULLABLE = "nullable";

        public static final String COLUMN_NAME_KEYWORD_ID = "keywordId";

        public static final String COLUMN_NAME_POINT_OF_INTEREST_ID = "pointOfInterestId";
    }

    /**
     * <p>Contract for the table {@code App}.</p>
     */
    public static abstract class App implements BaseColumns {

        /**
         * Has no text id column; rows are identified only by the integer _id.
         */
        public static final String TABLE_NAME = "app";

        public static final String COLUMN_NAME_NULLABLE = "nullable";

        public static final String COLUMN_NAME_NAME = "name";

        public static final String COLUMN_NAME_LINK = "link";

        public static final String COLUMN_NAME_IMAGE = "image";

        public static final String COLUMN_NAME_LATITUDE = "latitude";

        public static final String COLUMN_NAME_LONGITUDE = "longitude";

        /**
         * TEXT, so ordering by it is lexical.
         */
        public static final String COLUMN_NAME_POSITION = "position";
    }

    /**
     * <p>Contract for the table {@code Suggestion}.</p>
     */
    public static abstract class Suggestion implements BaseColumns {

        /**
         * Rebuilt by restartDatabase together with the other content tables.
         */
        public static final String TABLE_NAME = "suggestion";

        public static final String COLUMN_NAME_NULLABLE = "nullable";

        /**
         * The column is named suggestionId and, unlike the id columns of the other tables, is
         * declared without UNIQUE, so repeated ids are stored as separate rows.
         */
        public static final String COLUMN_NAME_ID = "suggestionId";

        /**
         * Named suggestionText, a plain TEXT column.
         */
        public static final String COLUMN_NAME_TEXT = "suggestionText";
    }


    /**
     * <p>Current version of the {@code CityContentDatabase}.</p>
     */
    public static final int VERSION_CODE = 9;

    /**
     * <p>SQL type for text columns.</p>
     */
    private static final String TEXT_TYPE = " TEXT";

    /**
     * <p>SQL type for integer columns.</p>
     */
    private static final String INTEGER_TYPE = " INTEGER";
    /**
     * <p>SQL type for real columns.</p>
     */
    private static final String REAL_TYPE = " REAL";

    /**
     * <p>Separator between column definitions.</p>
     */
    private static final String COMMA_SEP = ",";


    /**
     * <p>Unique constraint.</p>
     */
    private static final String UNIQUE = " UNIQUE";

    /**
     * <p>SQL query to create the table {@code Language}.</p>
     */
    private static final String SQL_CREATE_LANGUAGES =
            "CREATE TABLE " + Language.TABLE_NAME + " (" +
                    Language._ID + " INTEGER PRIMARY KEY," +
                    Language.COLUMN_NAME_ID + TEXT_TYPE + UNIQUE + COMMA_SEP +
                    Language.COLUMN_NAME_CODE + TEXT_TYPE + COMMA_SEP +
                    Language.COLUMN_NAME_NAME + TEXT_TYPE + " )";

    /**
     * <p>SQL query to create the table {@code Category}.</p>
     */
    private static final String SQL_CREATE_CATEGORIES =
            "CREATE TABLE " + Category.TABLE_NAME + " (" +
                    Category._ID + " INTEGER PRIMARY KEY," +
                    Category.COLUMN_NAME_ID + TEXT_TYPE + UNIQUE + COMMA_SEP +
                    Category.COLUMN_NAME_SLUG + TEXT_TYPE + COMMA_SEP +
                    Category.COLUMN_NAME_PARENT_ID + TEXT_TYPE + COMMA_SEP +
                    Category.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    Category.COLUMN_NAME_POSITION + TEXT_TYPE + COMMA_SEP +
                    Category.COLUMN_NAME_POINTS_ORDER + TEXT_TYPE + COMMA_SEP +
                    Category.COLUMN_NAME_IMAGE_NAME + TEXT_TYPE + COMMA_SEP +
                    Category.COLUMN_NAME_ICON_NAME + TEXT_TYPE + COMMA_SEP +
                    Category.COLUMN_NAME_HIGHLIGHTED + TEXT_TYPE + COMMA_SEP +
                    Category.COLUMN_NAME_ENABLED + TEXT_TYPE + COMMA_SEP +
                    Category.COLUMN_NAME_SHOW_GALLERY + TEXT_TYPE + COMMA_SEP +
                    Category.COLUMN_NAME_HIDE_ALL + TEXT_TYPE + COMMA_SEP +
                    Category.COLUMN_NAME_HIDE_MAP + TEXT_TYPE + " )";

    /**
     * <p>SQL query to create the table {@code PointOfInterest}.</p>
     */
    private static final String SQL_CREATE_POINTS_OF_INTEREST =
            "CREATE TABLE " + PointOfInterest.TABLE_NAME + " (" +
                    PointOfInterest._ID + " INTEGER PRIMARY KEY," +
                    PointOfInterest.COLUMN_NAME_ID + TEXT_TYPE + UNIQUE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_SLUG + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_CATEGORY_ID + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_ORDER_NUMBER + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_DESCRIPTION + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_ADDRESS + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_PHONE + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_EMAIL + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_WEBSITE + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_FACEBOOK + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_TWITTER + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_SCHEDULE + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_PRICES + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_PRICE + REAL_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_OTHERS + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_PROMO_TITLE + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_PROMO_TEXT + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_PROMO_IMAGE + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_LATITUDE + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_LONGITUDE + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_ENABLED + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_TIP + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_BOOKABLE + TEXT_TYPE + COMMA_SEP +
                    PointOfInterest.COLUMN_NAME_COUPON + TEXT_TYPE + " )";

    /**
     * <p>SQL query to create the table {@code Image}.</p>
     */
    private static final String SQL_CREATE_IMAGES =
            "CREATE TABLE " + Image.TABLE_NAME + " (" +
                    Image._ID + " INTEGER PRIMARY KEY," +
                    Image.COLUMN_NAME_ID + TEXT_TYPE + UNIQUE + COMMA_SEP +
                    Image.COLUMN_NAME_POINT_OF_INTEREST_ID + TEXT_TYPE + COMMA_SEP +
                    Image.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    Image.COLUMN_NAME_DESCRIPTION + TEXT_TYPE + COMMA_SEP +
                    Image.COLUMN_NAME_ORDER_NUMBER + TEXT_TYPE + COMMA_SEP +
                    Image.COLUMN_NAME_IS_360 + TEXT_TYPE + COMMA_SEP +
                    Image.COLUMN_NAME_ALLOW_ZOOM + TEXT_TYPE + " )";

    /**
     * <p>SQL query to create the table {@code Route}.</p>
     */
    private static final String SQL_CREATE_ROUTES =
            "CREATE TABLE " + Route.TABLE_NAME + " (" +
                    Route._ID + " INTEGER PRIMARY KEY," +
                    Route.COLUMN_NAME_ID + TEXT_TYPE + UNIQUE + COMMA_SEP +
                    Route.COLUMN_NAME_PARENT_ID + TEXT_TYPE + COMMA_SEP +
                    Route.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    Route.COLUMN_NAME_POSITION + TEXT_TYPE + " )";

    /**
     * <p>SQL query to create the table {@code RoutePoint}.</p>
     */
    private static final String SQL_CREATE_ROUTES_POINTS =
            "CREATE TABLE " + RoutePoint.TABLE_NAME + " (" +
                    RoutePoint._ID + " INTEGER PRIMARY KEY," +
                    RoutePoint.COLUMN_NAME_ROUTE_ID + TEXT_TYPE + COMMA_SEP +
                    RoutePoint.COLUMN_NAME_POINT_OF_INTEREST_ID + TEXT_TYPE + COMMA_SEP +
                    RoutePoint.COLUMN_NAME_POSITION + TEXT_TYPE + " )";

    /**
     * <p>SQL query to create the table {@code RouteCoordinates}.</p>
     */
    private static final String SQL_CREATE_ROUTES_COORDINATES =
            "CREATE TABLE " + RouteCoordinates.TABLE_NAME + " (" +
                    RouteCoordinates._ID + " INTEGER PRIMARY KEY," +
                    RouteCoordinates.COLUMN_NAME_ROUTE_ID + TEXT_TYPE + COMMA_SEP +
                    RouteCoordinates.COLUMN_NAME_LATITUDE + TEXT_TYPE + COMMA_SEP +
                    RouteCoordinates.COLUMN_NAME_LONGITUDE + TEXT_TYPE + COMMA_SEP +
                    RouteCoordinates.COLUMN_NAME_POSITION + TEXT_TYPE + " )";

    /**
     * <p>SQL query to create the table {@code Favorite}.</p>
     */
    private static final String SQL_CREATE_FAVORITES =
            "CREATE TABLE " + Favorite.TABLE_NAME + " (" +
                    Favorite._ID + " INTEGER PRIMARY KEY," +
                    Favorite.COLUMN_NAME_POINT_OF_INTEREST_ID + TEXT_TYPE + " )";

    /**
     * <p>SQL query to create the table {@code Action}.</p>
     */
    private static final String SQL_CREATE_ACTIONS =
            "CREATE TABLE " + Action.TABLE_NAME + " (" +
                    Action._ID + " INTEGER PRIMARY KEY," +
                    Action.COLUMN_NAME_DATA + TEXT_TYPE + " )";

    /**
     * <p>SQL query to create the table {@code Keyword}.</p>
     */
    private static final String SQL_CREATE_KEYWORDS =
            "CREATE TABLE " + Keyword.TABLE_NAME + " (" +
                    Keyword._ID + " INTEGER PRIMARY KEY," +
                    Keyword.COLUMN_NAME_ID + TEXT_TYPE + UNIQUE + COMMA_SEP +
                    Keyword.COLUMN_NAME_NAME + TEXT_TYPE + " )";

    /**
     * <p>SQL query to create the table {@code KeywordPoint}.</p>
     */
    private static final String SQL_CREATE_KEYWORDS_POINTS =
            "CREATE TABLE " + KeywordPoint.TABLE_NAME + " (" +
                    KeywordPoint._ID + " INTEGER PRIMARY KEY," +
                    KeywordPoint.COLUMN_NAME_KEYWORD_ID + TEXT_TYPE + COMMA_SEP +
                    KeywordPoint.COLUMN_NAME_POINT_OF_INTEREST_ID + TEXT_TYPE + " )";

    /**
     * <p>SQL query to create the table {@code App}.</p>
     */
    private static final String SQL_CREATE_APPS =
            "CREATE TABLE " + App.TABLE_NAME + " (" +
                    App._ID + " INTEGER PRIMARY KEY," +
                    App.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    App.COLUMN_NAME_LINK + TEXT_TYPE + COMMA_SEP +
                    App.COLUMN_NAME_IMAGE + TEXT_TYPE + COMMA_SEP +
                    App.COLUMN_NAME_LATITUDE + TEXT_TYPE + COMMA_SEP +
                    App.COLUMN_NAME_LONGITUDE + TEXT_TYPE + COMMA_SEP +
                    App.COLUMN_NAME_POSITION + TEXT_TYPE + " )";

    /**
     * <p>SQL query to create the table {@code Suggestion}.</p>
     */
    private static final String SQL_CREATE_SUGGESTIONS =
            "CREATE TABLE " + Suggestion.TABLE_NAME + " (" +
                    Suggestion._ID + " INTEGER PRIMARY KEY," +
                    Suggestion.COLUMN_NAME_ID + TEXT_TYPE + COMMA_SEP +
                    Suggestion.COLUMN_NAME_TEXT + TEXT_TYPE + " )";


    /**
     * <p>Drop the table {@code Language}.</p>
     */
    private static final String SQL_DELETE_LANGUAGES =
            "DROP TABLE IF EXISTS " + Language.TABLE_NAME;

    /**
     * <p>Drop the table {@code Category}.</p>
     */
    private static final String SQL_DELETE_CATEGORIES =
            "DROP TABLE IF EXISTS " + Category.TABLE_NAME;

    /**
     * <p>Drop the table {@code PointOfInterest}.</p>
     */
    private static final String SQL_DELETE_POINTS_OF_INTEREST =
            "DROP TABLE IF EXISTS " + PointOfInterest.TABLE_NAME;

    /**
     * <p>Drop the table {@code Image}.</p>
     */
    private static final String SQL_DELETE_IMAGES =
            "DROP TABLE IF EXISTS " + Image.TABLE_NAME;

    /**
     * <p>Drop the table {@code Route}.</p>
     */
    private static final String SQL_DELETE_ROUTES =
            "DROP TABLE IF EXISTS " + Route.TABLE_NAME;

    /**
     * <p>Drop the table {@code RoutePoint}.</p>
     */
    private static final String SQL_DELETE_ROUTES_POINTS =
            "DROP TABLE IF EXISTS " + RoutePoint.TABLE_NAME;

    /**
     * <p>Drop the table {@code RouteCoordinates}.</p>
     */
    private static final String SQL_DELETE_ROUTES_COORDINATES =
            "DROP TABLE IF EXISTS " + RouteCoordinates.TABLE_NAME;

    /**
     * <p>Drop the table {@code Favorite}.</p>
     */
    private static final String SQL_DELETE_FAVORITES =
            "DROP TABLE IF EXISTS " + Favorite.TABLE_NAME;

    /**
     * <p>Drop the table {@code Action}.</p>
     */
    private static final String SQL_DELETE_ACTIONS =
            "DROP TABLE IF EXISTS " + Action.TABLE_NAME;

    /**
     * <p>Drop the table {@code Keyword}.</p>
     */
    private static final String SQL_DELETE_KEYWORDS =
            "DROP TABLE IF EXISTS " + Keyword.TABLE_NAME;

    /**
     * <p>Drop the table {@code KeywordPoint}.</p>
     */
    private static final String SQL_DELETE_KEYWORDS_POINTS =
            "DROP TABLE IF EXISTS " + KeywordPoint.TABLE_NAME;

    /**
     * <p>Drop the table {@code App}.</p>
     */
    private static final String SQL_DELETE_APPS =
            "DROP TABLE IF EXISTS " + App.TABLE_NAME;

    /**
     * <p>Drop the table {@code Suggestions}.</p>
     */
    private static final String SQL_DELETE_SUGGESTIONS =
            "DROP TABLE IF EXISTS " + Suggestion.TABLE_NAME;

    /**
     * <p>Add the {@code price} column to {@code PointOfInterest}.</p>
     */
    private static final String DATABASE_ALTER_TEAM_8 = "ALTER TABLE " +
            PointOfInterest.TABLE_NAME + " ADD COLUMN " +
            PointOfInterest.COLUMN_NAME_PRICE + REAL_TYPE + ";";



    /**
     * <p>Creates a helper for the {@code CityContentDatabase}.</p>
     */
    public CityContentDbHelper createHelper(Context context) {
        // Each call builds a new helper; the database file is opened only when getReadableDatabase
        // or getWritableDatabase is called on it.
        return new CityContentDbHelper(context);
    }

    /**
     * <p>{@code CityContentDatabase} helper.</p>
     */
    public class CityContentDbHelper extends SQLiteOpenHelper {

        /**
         * <p>Name of the database.</p>
         */
        public static final String DATABASE_NAME = "CityContent.db";

        /**
         * Constructor.
         * @param context context used to open the database.
         */
        public CityContentDbHelper(Context context) {
            // A null factory selects the default cursor factory; VERSION_CODE (9) is compared with
            // the version stored in the file to decide whether onCreate, onUpgrade or onDowngrade
            // runs when the database is opened.
            super(context, DATABASE_NAME, null, VERSION_CODE);
        }

        /**
         * Runs only when the file has no stored version, inside a transaction that
         * SQLiteOpenHelper opens, so a failing statement rolls back the tables created before it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // No CREATE statement declares a foreign key, so the order of these statements carries
            // no dependency.
            db.execSQL(SQL_CREATE_LANGUAGES);

            db.execSQL(SQL_CREATE_CATEGORIES);

            db.execSQL(SQL_CREATE_POINTS_OF_INTEREST);

            db.execSQL(SQL_CREATE_IMAGES);

            db.execSQL(SQL_CREATE_ROUTES);

            db.execSQL(SQL_CREATE_ROUTES_POINTS);

            db.execSQL(SQL_CREATE_ROUTES_COORDINATES);

            db.execSQL(SQL_CREATE_FAVORITES);

            db.execSQL(SQL_CREATE_ACTIONS);

            db.execSQL(SQL_CREATE_KEYWORDS);

            db.execSQL(SQL_CREATE_KEYWORDS_POINTS);

            db.execSQL(SQL_CREATE_APPS);

            // Last of the thirteen tables; the preference write below runs only on this path, not
            // on upgrade or downgrade.
            db.execSQL(SQL_CREATE_SUGGESTIONS);

            // updating the DB modelVersion inside shared preferences with current value
            SharedPreferencesManager.getInstance().setDatabaseModelVersion(VERSION_CODE);
        }

        /**
         * A stored version of 7 or lower adds the price column; a database stored at 8 goes to 9
         * without any change.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Files created at version 8 or later already have price from the CREATE statement,
            // and adding it again would fail with a duplicate column error, so the ALTER runs only
            // below 8.
            if (oldVersion < 8){
                // SQLite appends the new column with NULL for every existing row, since no default
                // is given.
                db.execSQL(DATABASE_ALTER_TEAM_8);

            }
        }

        /**
         * The default SQLiteOpenHelper downgrade throws; delegating here means that a file stored
         * at a version above 9 keeps its schema unchanged, because the guard in onUpgrade is
         * false, and is then recorded as version 9.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // oldVersion is the higher, stored version on this path.
            onUpgrade(db, oldVersion, newVersion);
        }

        /**
         * <p>Remove the content tables from the database.</p>
         * @param db database to drop.
         */
        public void dropDatabase(SQLiteDatabase db) {

            // Drops all thirteen tables, favorites and actions included, and recreates none; the
            // stored version is left as is, so SQLiteOpenHelper will not call onCreate again for
            // this file and the tables stay missing until something recreates them.
            db.execSQL(SQL_DELETE_LANGUAGES);

            db.execSQL(SQL_DELETE_CATEGORIES);

            db.execSQL(SQL_DELETE_POINTS_OF_INTEREST);

            db.execSQL(SQL_DELETE_IMAGES);

            db.execSQL(SQL_DELETE_ROUTES);

            db.execSQL(SQL_DELETE_ROUTES_POINTS);

            db.execSQL(SQL_DELETE_ROUTES_COORDINATES);

            // Removed here, unlike in restartDatabase, so any favorites are lost.
            db.execSQL(SQL_DELETE_FAVORITES);

            db.execSQL(SQL_DELETE_ACTIONS);

            db.execSQL(SQL_DELETE_KEYWORDS);

            db.execSQL(SQL_DELETE_KEYWORDS_POINTS);

            db.execSQL(SQL_DELETE_APPS);

            // Each DROP uses IF EXISTS, so calling this twice in a row does not throw.
            db.execSQL(SQL_DELETE_SUGGESTIONS);
        }

        /**
         * <p>Recreate the static content tables, keeping favorites and actions.</p>
         * @param db database to restart.
         */
        public void restartDatabase(SQLiteDatabase db) {

            // Drops eleven content tables, then creates the same eleven, leaving favorite and
            // action rows intact.
            db.execSQL(SQL_DELETE_LANGUAGES);

            db.execSQL(SQL_DELETE_CATEGORIES);

            db.execSQL(SQL_DELETE_POINTS_OF_INTEREST);

            db.execSQL(SQL_DELETE_IMAGES);

            db.execSQL(SQL_DELETE_ROUTES);

            db.execSQL(SQL_DELETE_ROUTES_POINTS);

            db.execSQL(SQL_DELETE_ROUTES_COORDINATES);

            // Favorite and Action are left out of the drop list here, which keeps their rows.
            db.execSQL(SQL_DELETE_KEYWORDS);

            db.execSQL(SQL_DELETE_KEYWORDS_POINTS);

            db.execSQL(SQL_DELETE_APPS);

            db.execSQL(SQL_DELETE_SUGGESTIONS);

            // The CREATE statements lack IF NOT EXISTS and would throw if a table still existed,
            // so every DROP above must run before them.
            db.execSQL(SQL_CREATE_LANGUAGES);

            db.execSQL(SQL_CREATE_CATEGORIES);

            db.execSQL(SQL_CREATE_POINTS_OF_INTEREST);

            db.execSQL(SQL_CREATE_IMAGES);

            db.execSQL(SQL_CREATE_ROUTES);

            db.execSQL(SQL_CREATE_ROUTES_POINTS);

            db.execSQL(SQL_CREATE_ROUTES_COORDINATES);

            db.execSQL(SQL_CREATE_KEYWORDS);

            db.execSQL(SQL_CREATE_KEYWORDS_POINTS);

            db.execSQL(SQL_CREATE_APPS);

            // No transaction is opened here, so a failure midway leaves the earlier drops in place
            // unless the caller wraps the call in one; the stored version and the preference value
            // are not changed.
            db.execSQL(SQL_CREATE_SUGGESTIONS);
        }

    }

}
