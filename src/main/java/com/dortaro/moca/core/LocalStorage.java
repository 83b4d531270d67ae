/*
 * Persists local data in one SQLite file per app key, across three tables: Events holds queued
 * serialized events, KV holds properties per container, and Collections holds objects grouped by
 * collection id. Each public method gets the helper's writable or readable database, does its work
 * inside one transaction and ends that transaction in a finally block, so a failure part-way rolls
 * back every row it touched. Events move through a cycle: addEvents inserts them unprocessed, and
 * selectEvents takes the oldest within a byte budget and flags them as processing. Then dropEvents
 * deletes them, or clearProcessingFlagForEvents makes them selectable again. Most public methods
 * log failures and return false, null or a default instead of throwing.
 */
package com.dortaro.moca.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortaro.moca.cloud.Record;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.MOCAUtils;
import com.dortaro.moca.utils.PropertyCodec;
import com.dortaro.moca.utils.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.msgpack.MessagePack;

/**
 * Stores events, properties and object collections in a local database.
 */
public class LocalStorage extends SQLiteOpenHelper {

    /**
     * Each Events row keeps the base64 text of a packed event in event, that text's character
     * length in bytes, and a 0/1 processing flag. identifier is UNIQUE, so inserting an id that is
     * already stored fails.
     */
    private static final String CREATE_EVENTS_TABLE
            = "CREATE TABLE IF NOT EXISTS Events("

            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "identifier TEXT UNIQUE,"

            + "timestamp INTEGER NOT NULL,"
            + "event TEXT NOT NULL,"
            + "bytes INTEGER NOT NULL,"
            + "processing INTEGER NOT NULL"

            + ")";

    private static final String DROP_EVENTS_TABLE
            = "DROP TABLE IF EXISTS Events";

    /**
     * The index on timestamp serves selectEvents, which reads unprocessed rows oldest first.
     */
    private static final String CREATE_TIMESTAMP_INDEX =
            "CREATE INDEX IF NOT EXISTS TimestampIndex " +
                    "ON Events(timestamp ASC)";
    private static final String DROP_TIMESTAMP_INDEX =
            "DROP INDEX IF EXISTS TimestampIndex";

    /**
     * The composite primary key lets a key exist once in each container. value may be NULL, which
     * is how a null property is stored.
     */
    private static final String CREATE_KEY_VALUE_TABLE
            = "CREATE TABLE IF NOT EXISTS KV("
            + "   container TEXT, key TEXT, value TEXT,"
            + "   PRIMARY KEY(container, key)"
            + ")";
    private static final String KEY_VALUE_TABLE_NAME = "KV";

    /**
     * Each object is identified by the pair (collection, id), and its value holds the encoded
     * value map of a PropertyContainer.
     */
    private static final String CREATE_COLLECTIONS_TABLE =
            "CREATE TABLE IF NOT EXISTS Collections("
                    + "   collection TEXT NOT NULL,"
                    + "    id TEXT NOT NULL,"
                    + "    value TEXT NOT NULL,"
            + "    PRIMARY KEY(collection, id)"
            + ")";

    private static final String DROP_COLLECTIONS_TABLE
            = "DROP TABLE IF EXISTS Collections";

    private static final String DROP_KEY_VALUE_TABLE
            = "DROP TABLE IF EXISTS KV";


    private static final String EVENTS_TABLE_NAME = "Events";
    private static final String TIMESTAMP_INDEX_NAME = "TimestampIndex";
    private static final String COLLECTIONS_TABLE_NAME = "Collections";

    /**
     * Changing this number makes the helper call onUpgrade on existing files, which discards every
     * stored row.
     */
    private static final int DATABASE_VERSION = 1;

    private MessagePack _msgpack = null;

    /**
     * The helper is given an absolute path rather than a bare name, so the file lives where
     * makeDatabasePath puts it. SQLiteOpenHelper opens the file lazily on the first get...Database
     * call, which is when onCreate or onUpgrade run.
     */
    protected LocalStorage(Context ctx, String appKey) {
        super(ctx, makeDatabasePath(ctx, appKey).getAbsolutePath(), null, DATABASE_VERSION);
        _msgpack = new MessagePack();
        MLog.d("created local database at %s v%d", getDatabaseName(), DATABASE_VERSION);
    }

    /**
     * Builds the file path under the app's private files directory as mocadb_, then the sanitized
     * app key, then .dat, so different app keys get separate databases. For example, if sanitizing
     * leaves the key abc unchanged, the file is mocadb_abc.dat.
     */
    private static File makeDatabasePath(Context context, String appKey) {
        assert appKey != null;

        String safeKey = MOCAUtils.sanitizeFileName(appKey);

        File dir = context.getFilesDir();
        return new File(dir, "mocadb_" + safeKey + ".dat");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        MLog.d("Create '%s' table", KEY_VALUE_TABLE_NAME);
        // Runs only when the file has no schema yet, and creates the three tables and the
        // timestamp index.
        createTables(db);
    }

    @Override
    public void onUpgrade(
            SQLiteDatabase db, int oldVersion, int newVersion) {

        // No migration is attempted: every table and the index are dropped and recreated, so
        // queued events, properties and collections are lost on any version change.
        MLog.w("Upgrading database '%s' from version %d to %d " +
                        "(it will destroy all old data)",
                db.getPath(), oldVersion, newVersion);

        dropTables(db);
        createTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        MLog.d("Opening DB: " + db.getPath());
        super.onOpen(db);
    }

    /**
     * The index is dropped before the Events table it belongs to. Every statement uses IF EXISTS,
     * so this also works on a partially created schema.
     */
    private void dropTables(SQLiteDatabase db) {
        db.execSQL(DROP_TIMESTAMP_INDEX);
        db.execSQL(DROP_EVENTS_TABLE);
        db.execSQL(DROP_KEY_VALUE_TABLE);
        db.execSQL(DROP_COLLECTIONS_TABLE);
    }

    /**
     * Events must exist before the index on its timestamp column can be created. IF NOT EXISTS
     * makes repeated calls harmless.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL(CREATE_KEY_VALUE_TABLE);
        db.execSQL(CREATE_EVENTS_TABLE);
        db.execSQL(CREATE_TIMESTAMP_INDEX);
        db.execSQL(CREATE_COLLECTIONS_TABLE);
    }

    /**
     * Empties the event queue by dropping and recreating only the Events table, leaving properties
     * and collections untouched. Both steps share one transaction, so on failure the old table
     * stays and false is returned.
     */
    public boolean clearEvents() {
        MLog.d( "Clear events database");

        boolean ret = true;

        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            wDB.execSQL( DROP_EVENTS_TABLE);
            wDB.execSQL( CREATE_EVENTS_TABLE);
            wDB.setTransactionSuccessful();
        } catch( SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return false;

        } catch( Exception ex) {
            MLog.ex("Exception %e", ex);
            return false;
        } finally {
            wDB.endTransaction();
        }

        return ret;
    }

    /**
     * Resets every table in one transaction. If any statement fails, it returns false and the old
     * data is kept.
     */
    public boolean clearAll() {
        MLog.d( "Clear database");

        boolean ret = true;

        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            dropTables(wDB);
            createTables(wDB);
            wDB.setTransactionSuccessful();
        } catch( SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return false;

        } catch( Exception ex) {
            MLog.ex("Exception %e", ex);
            return false;
        } finally {
            wDB.endTransaction();
        }

        return ret;
    }

    ////////////////////////////////////////////////////////////////////////////

    void setProperties(String container, PropertyContainer properties)
            throws IOException {
        // Writes every property of the container in a single transaction, one upsert per key. A
        // failure rolls all of them back and is only logged, so the caller sees no exception. Rows
        // for keys that the container no longer has are left in the table.
        assert container != null;
        assert properties != null;
        MLog.v("Persist properties of " + container);

        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            Set<String> keys = new HashSet<String>(properties.propertySet());
            for (String key : keys) {
                Object value = properties.getProperty(key);
                setPropertyTx(wDB, container, key, value);
            }
            wDB.setTransactionSuccessful();
        } catch (SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return;
        } catch (Exception ex) {
            MLog.ex("Exception", ex);
            return;
        } finally {
            wDB.endTransaction();
        }
    }

    /**
     * Upserts one KV row inside the caller's open transaction. It counts rows matching (container,
     * key), inserts when the count is 0 and updates otherwise. A null value is written as SQL
     * NULL, and any other value is encoded to text by PropertyCodec. Insert failures throw, which
     * lets the caller roll back.
     */
    void setPropertyTx(SQLiteDatabase wDB,
                       String container,
                       String key,
                       Object value) throws IOException {

        boolean insert;
        // check if the entry exists
        {
            Cursor cursor = wDB.query(KEY_VALUE_TABLE_NAME,
                    new String[]{"count(*)"},
                    "container = ? and key = ?",
                    new String[]{container, key},
                    null, null, null);
            // A count(*) query with no grouping returns exactly one row, so the moveToFirst result
            // is not checked.
            cursor.moveToFirst();

            insert = cursor.getInt(0) == 0;
            cursor.close();
        }

        ContentValues cv = new ContentValues();
        cv.put("container", container);
        cv.put("key", key);

        if (value != null) {
            cv.put("value", PropertyCodec.encodeObject(value));
        } else {
            cv.putNull("value");
        }

        if (insert) {
            wDB.insertOrThrow(KEY_VALUE_TABLE_NAME, null, cv);
        } else {
            wDB.update(KEY_VALUE_TABLE_NAME, cv,
                    "container = ? and key = ?",
                    new String[]{container, key});
        }
    }

    /**
     * Stores a single property in its own transaction. It returns false after logging if encoding
     * or the write fails.
     */
    public boolean setProperty(
            String container, String key, Object value) {
        assert container != null;
        assert key != null;

        boolean ret = true;

        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();

        try {
            setPropertyTx(wDB, container, key, value);
            wDB.setTransactionSuccessful();
        } catch (SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return false;

        } catch (Exception ex) {
            MLog.ex("Exception %s", ex);
            return false;
        } finally {
            wDB.endTransaction();
        }

        return ret;
    }

    /**
     * Returns the decoded value, or null when no row matches or when reading or decoding fails.
     * The caller cannot tell these cases apart.
     */
    public Object getProperty(String container, String key) {
        assert container != null;
        assert key != null;

        Object o = null;
        SQLiteDatabase rDB = getReadableDatabase();
        rDB.beginTransaction();

        try {
            Cursor cursor = rDB.query(
                    KEY_VALUE_TABLE_NAME,
                    new String[]{"value"},
                    "container = ? and key = ?",
                    new String[]{container, key},
                    null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    String textValue = cursor.getString(0);
                    o = PropertyCodec.decodeObject(textValue);
                }
            } finally {
                cursor.close();
            }

            rDB.setTransactionSuccessful();
        } catch (SQLiteException sqlex) {
            MLog.ex("Database exception ", sqlex);
            return null;

        } catch (Exception ex) {
            MLog.ex("Exception", ex);
            return null;
        } finally {
            rDB.endTransaction();
        }

        return o;
    }

    /**
     * Reads every key of one container into a new PropertyContainer; a container with no rows
     * yields an empty one. Unlike the other readers, it rethrows failures as IOException instead
     * of returning a default.
     */
    PropertyContainer loadProperties(String container)
            throws IOException {
        assert container != null;

        PropertyContainer result = new PropertyContainer();
        SQLiteDatabase rDB = getReadableDatabase();
        rDB.beginTransaction();

        try {
            Cursor cursor = rDB.query(
                    KEY_VALUE_TABLE_NAME,
                    new String[]{"key", "value"},
                    "container = ?",
                    new String[]{container},
                    null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    do {
                        String key = cursor.getString(0);
                        String textValue = cursor.getString(1);
                        Object value = PropertyCodec.decodeObject(textValue);
                        result.setProperty(key, value);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            rDB.setTransactionSuccessful();
        } catch (Exception ex) {
            throw new IOException("loadProperties failed", ex);
        } finally {
            rDB.endTransaction();
        }

        return result;
    }

    ////////////////////////////////////////////////////////////////////////////

    public boolean addEvent(Event event) {
        // Delegates to addEvents with a one-element array, so the same transaction and return
        // rules apply.
        return addEvents(event);
    }

    /**
     * Inserts all events in one transaction: either every event is stored, or after the first
     * failure none is and false is returned. Each event is serialized, packed into a record and
     * base64 encoded, and bytes stores the length of that text, which sizeEvents sums and
     * selectEvents budgets against. A duplicate identifier makes insertOrThrow fail and rolls back
     * the whole batch.
     */
    public boolean addEvents(Event... events) {
        boolean ret = true;

        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            for (Event event : events) {
                byte[] data = Record.packObjectRecord(event.serialize());
                String eventStr = Strings.toBase64(data);

                ContentValues cv = new ContentValues();
                cv.put("identifier", event.getId());
                cv.put("timestamp", event.getTimestamp());
                cv.put("event", eventStr);
                cv.put("bytes", eventStr.length());
                // New events start unflagged so selectEvents can pick them.
                cv.put("processing", 0);

                wDB.insertOrThrow(EVENTS_TABLE_NAME, null, cv);
            }
            wDB.setTransactionSuccessful();
        } catch (SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return false;

        } catch (Exception ex) {
            MLog.ex("Exception", ex);
            return false;

        } finally {
            wDB.endTransaction();
        }

        return ret;
    }

    /**
     * Returns the number of queued rows, whether flagged or not. On failure it returns 0, which
     * looks the same as an empty queue.
     */
    public int countEvents() {
        int count = 0;
        SQLiteDatabase rDB = getReadableDatabase();
        rDB.beginTransaction();
        try {
            Cursor cursor = rDB.query(
                    EVENTS_TABLE_NAME, new String[]{"count(*)"},
                    null, null, null, null, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            rDB.setTransactionSuccessful();
        } catch (SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return count;

        } catch (Exception ex) {
            MLog.ex("Exception", ex);
            return count;
        } finally {
            rDB.endTransaction();
        }

        return count;
    }

    /**
     * Sums the bytes column over all rows, giving the total base64 characters held in the queue,
     * flagged rows included. On failure it returns 0.
     */
    public int sizeEvents() {
        int count = 0;
        SQLiteDatabase rDB = getReadableDatabase();
        rDB.beginTransaction();
        try {
            Cursor cursor = rDB.query(
                    EVENTS_TABLE_NAME, new String[]{"sum(bytes)"},
                    null, null, null, null, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            rDB.setTransactionSuccessful();
        } catch (SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return count;

        } catch (Exception ex) {
            MLog.ex("Exception", ex);
            return count;
        } finally {
            rDB.endTransaction();
        }

        return count;
    }

    /**
     * Sets processing back to 0 for each event id, so the next selectEvents can return those
     * events again. Ids with no row are skipped silently, since the update then touches nothing.
     * All updates share one transaction.
     */
    public void clearProcessingFlagForEvents(List<Event> events) {
        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            for (Event event : events) {
                ContentValues cv = new ContentValues();
                cv.put("processing", 0);

                wDB.update(EVENTS_TABLE_NAME, cv,
                        "identifier=?", new String[]{event.getId()});
            }
            wDB.setTransactionSuccessful();
        } catch (SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return;
        } catch (Exception ex) {
            MLog.ex("Exception", ex);
            return;
        } finally {
            wDB.endTransaction();
        }
    }

    /**
     * Deletes the rows of the given events by identifier in one transaction. Unknown ids delete
     * nothing.
     */
    public void dropEvents(List<Event> events) {
        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            for (Event event : events) {
                wDB.delete(EVENTS_TABLE_NAME,
                        "identifier=?", new String[]{event.getId()});
            }
            wDB.setTransactionSuccessful();
        } catch (SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return;
        } catch (Exception ex) {
            MLog.ex("Exception", ex);
            return;
        } finally {
            wDB.endTransaction();
        }
    }

    /**
     * Takes unprocessed events oldest first while their running byte total stays within maxBytes.
     * It then flags the chosen rows processing=1 in the same transaction, so a later call skips
     * them until they are cleared or dropped. A null maxBytes selects every unprocessed event. It
     * returns null on failure, which also rolls back the flags.
     */
    public List<Event> selectEvents(Long maxBytes) {
        List<Event> events = new ArrayList<Event>();
        long sizeBytes = 0;

        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();

        try {
            Cursor cursor = wDB.query(
                    EVENTS_TABLE_NAME,
                    new String[]{"identifier", "event", "bytes"},
                    "processing=0",
                    null, null, null,
                    "timestamp ASC");

            if (cursor.moveToFirst()) {
                do {
                    String eventStr = new String(cursor.getBlob(1));
                    // The row's size is added before the check, so the row that crosses the budget
                    // is counted but not taken. For example, with maxBytes 100 and rows of 40, 50
                    // and 30, the totals are 40, 90 and 120, so the third row breaks the loop and
                    // two events are returned. If the first row alone exceeds the limit, the list
                    // is empty.
                    sizeBytes += cursor.getInt(2);

                    if (maxBytes != null && sizeBytes > maxBytes) {
                        MLog.d("Selected events: %d bytes", sizeBytes);
                        break;
                    }

                    // Reverses the encoding in addEvents: base64 text becomes the packed record,
                    // then a property container, then an Event.
                    byte[] data = Strings.fromBase64(eventStr);
                    PropertyContainer props =
                            Record.unpackObjectRecord(data);
                    Event event = Event.create(props);
                    events.add(event);

                } while (cursor.moveToNext());

                if (MLog.isVerboseEnabled()) {
                    MLog.v("Selected events: %d", events.size());
                }

                // Flagging happens after the loop, so only events actually added to the list are
                // marked.
                for (Event event : events) {
                    ContentValues cv = new ContentValues();
                    cv.put("processing", 1);

                    wDB.update(EVENTS_TABLE_NAME, cv,
                            "identifier=?", new String[]{event.getId()});
                }
            }

            cursor.close();
            wDB.setTransactionSuccessful();
        } catch (SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return null;
        } catch (Exception ex) {
            MLog.ex("Exception", ex);
            return null;
        } finally {
            wDB.endTransaction();
        }

        return events;
    }

    ////////////////////////////////////////////////////////////////////////////
    // object collections

    public boolean upsertCollectionObject(String collectionId,
                                          String objectId,
                                          PropertyContainer container)
            throws IOException {

        // Inserts or replaces one object in a collection inside its own transaction. It returns
        // false after logging on failure.
        assert collectionId != null;
        assert objectId != null;
        assert container != null;
        if (MLog.isVerboseEnabled()) {
            MLog.v("Persist collection %s: object %s", collectionId, objectId);
        }

        boolean ret = true;

        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();

        try {
            upsertCollectionObjectTx(wDB, collectionId, objectId, container);
            wDB.setTransactionSuccessful();
        } catch (SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return false;

        } catch (Exception ex) {
            MLog.ex("Exception %s", ex);
            return false;
        } finally {
            wDB.endTransaction();
        }

        return ret;
    }

    public boolean removeCollectionObject(String collectionId,
                                          String objectId)
            throws IOException {
        // Deletes one object inside its own transaction. Removing an absent object still commits
        // and returns true.
        assert collectionId != null;
        assert objectId != null;
        if (MLog.isVerboseEnabled()) {
            MLog.v("Remove collection object %s: object %s",
                    collectionId, objectId);
        }

        boolean ret = true;

        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();

        try {
            removeCollectionObjectTx(wDB, collectionId, objectId);
            wDB.setTransactionSuccessful();
        } catch (SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return false;

        } catch (Exception ex) {
            MLog.ex("Exception %s", ex);
            return false;
        } finally {
            wDB.endTransaction();
        }

        return ret;
    }

    public Map<String, PropertyContainer> loadCollection(
            String collectionId) throws IOException {
        // Decodes every object of a collection into a map keyed by object id. The map is created
        // only when at least one row exists, so an empty or unknown collection yields null, the
        // same as a read failure.
        assert collectionId != null;
        MLog.v("Load collection %s", collectionId);

        SQLiteDatabase rDB = getReadableDatabase();
        Map<String, PropertyContainer> ret = null;

        rDB.beginTransaction();

        try {
            Cursor cursor = rDB.query(
                    COLLECTIONS_TABLE_NAME,
                    new String[]{"id", "value"},
                    "collection = ?",
                    new String[]{collectionId},
                    null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    ret = new HashMap<String, PropertyContainer>();
                    do {
                        String objectId = cursor.getString(0);
                        String textValue = cursor.getString(1);
                        Object val = PropertyCodec.decodeObject(textValue);
                        // Each stored value is expected to decode to a Map, as written by
                        // upsertCollectionObjectTx. Any other type makes the cast throw, and the
                        // method then returns null.
                        PropertyContainer pc =
                                PropertyContainer.fromObjectMap((Map) val);
                        ret.put(objectId, pc);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            rDB.setTransactionSuccessful();
        } catch (SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return null;

        } catch (Exception ex) {
            MLog.ex("Exception %s", ex);
            return null;

        } finally {
            rDB.endTransaction();
        }

        return ret;
    }

    public PropertyContainer getCollectionObject(
            String collectionId, String objectId) throws IOException {
        // Returns the decoded object, or null when it is absent or cannot be read or decoded.
        assert collectionId != null;
        assert objectId != null;
        MLog.v("Get collection %s: object %s", collectionId, objectId);

        SQLiteDatabase rDB = getReadableDatabase();
        PropertyContainer ret = null;

        rDB.beginTransaction();

        try {
            Cursor cursor = rDB.query(
                    COLLECTIONS_TABLE_NAME,
                    new String[]{"value"},
                    "collection = ? and id = ?",
                    new String[]{collectionId, objectId},
                    null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    String textValue = cursor.getString(0);
                    Object val = PropertyCodec.decodeObject(textValue);
                    ret = PropertyContainer.fromObjectMap((Map) val);
                }
            } finally {
                cursor.close();
            }

            rDB.setTransactionSuccessful();
        } catch (SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return null;

        } catch (Exception ex) {
            MLog.ex("Exception %s", ex);
            return null;

        } finally {
            rDB.endTransaction();
        }
        return ret;
    }

    /**
     * Uses the same count-then-insert-or-update pattern as setPropertyTx, inside the caller's
     * transaction. The container is stored as its encoded value map, which the readers turn back
     * into a PropertyContainer with fromObjectMap.
     */
    void upsertCollectionObjectTx(SQLiteDatabase wDB,
                                  String collectionId,
                                  String objectId,
                                  PropertyContainer container)
            throws IOException {

        boolean insert;
        {
            Cursor cursor = wDB.query(COLLECTIONS_TABLE_NAME,
                    new String[]{"count(*)"},
                    "collection = ? and id = ?",
                    new String[]{collectionId, objectId},
                    null, null, null);
            cursor.moveToFirst();

            insert = cursor.getInt(0) == 0;
            cursor.close();
        }

        ContentValues cv = new ContentValues();
        cv.put("collection", collectionId);
        cv.put("id", objectId);
        cv.put("value", PropertyCodec.encodeObject(container.asValueMap()));

        if (insert) {
            wDB.insertOrThrow(COLLECTIONS_TABLE_NAME, null, cv);
        } else {
            wDB.update(COLLECTIONS_TABLE_NAME, cv,
                    "collection = ? and id = ?",
                    new String[]{collectionId, objectId});
        }
    }

    void removeCollectionObjectTx(SQLiteDatabase wDB,
                                  String collectionId,
                                  String objectId)
            throws IOException {

        {
            Cursor cursor = wDB.query(COLLECTIONS_TABLE_NAME,
                    new String[]{"count(*)"},
                    "collection = ? and id = ?",
                    new String[]{collectionId, objectId},
                    null, null, null);
            cursor.moveToFirst();

            if (cursor.getInt(0) == 0) {

            }
            cursor.close();
        }

        // Deletes the (collection, id) row within the caller's transaction. A missing row is not
        // an error, and the delete then changes nothing.
        wDB.delete(COLLECTIONS_TABLE_NAME,
                "collection = ? and id = ?",
                new String[]{collectionId, objectId});
    }
}
