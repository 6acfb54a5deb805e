package com.quanovel.lib.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanovel.lib.events.SessionEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Persistent SQLite cache.
 */
public class SqliteObjectPersistor<T extends SessionEvent> extends SQLiteOpenHelper {
    private static final String TAG = SqliteObjectPersistor.class.getSimpleName();

    /**
     * Upper bound for the in-memory list, both on load and when adding persisted events.
     */
    public static final int MAX_IN_MEMORY_EVENTS = 50;
    private SQLiteDatabase mDB;

    private List<T> mEvents;

    private long mBundleInfoId;

    /** Database tables and columns */
    private static final String TABLE_EVENT = "event";
    private static final String TABLE_BUNDLE_INFO = "bundle_info";

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_HASH = "hash";
    private static final String COLUMN_DATA = "data";
    private static final String COLUMN_BUNDLE_INFO_ID = "bundle_info_id";

    /**
     * Any change to this value triggers onUpgrade, which recreates both tables empty.
     */
    private static final int OBJECTDB_VERSION = 2;

    private static final String TABLE_CREATE_STATEMENT_EVENT = "CREATE TABLE IF NOT EXISTS " + TABLE_EVENT + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_BUNDLE_INFO_ID + " INTEGER NOT NULL, "
            + COLUMN_DATA + " BLOB NOT NULL" + ");";

    private static final String TABLE_CREATE_STATEMENT_BUNDLE_INFO = "CREATE TABLE IF NOT EXISTS "
            + TABLE_BUNDLE_INFO + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_HASH
            + " VARCHAR NOT NULL, " + COLUMN_DATA + " BLOB NOT NULL" + ");";


    public SqliteObjectPersistor(Context context, String dbName, Map<String, Object> bundleInfo) throws IOException {
        super(context, dbName, null, OBJECTDB_VERSION);
        mDB = getWritableDatabase();
        // Look up the bundle info, or store it if it is new
        Cursor cursor;
        // The bundle info row is found by the MD5 of bundleInfo.toString(), so two maps with equal
        // entries but a different iteration order get different hashes and different rows.
        final String md5Hash = getBundleInfoHash(bundleInfo);

        // The limit of "1" means that if duplicate hashes exist, only the first row found supplies
        // mBundleInfoId.
        cursor =
                mDB.query(TABLE_BUNDLE_INFO, null /* columns */, COLUMN_HASH + " = '" + md5Hash + "'" /* selection */,
                        null, null, null, null /* orderBy */, "1" /* limit */);

        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            mBundleInfoId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        } else {
            ContentValues bundleValues = new ContentValues(2);

            bundleValues.put(COLUMN_HASH, md5Hash);
            bundleValues.put(COLUMN_DATA, getSerializedObject(bundleInfo));

            // insert returns -1 on failure, and in that case -1 becomes mBundleInfoId and is
            // stored with every event this instance persists.
            mBundleInfoId = mDB.insert(TABLE_BUNDLE_INFO, null, bundleValues);

            if (mBundleInfoId != -1L) {
                Logger.d(SqliteObjectPersistor.TAG, "Bundle info with id " + mBundleInfoId + " written");
            } else {
                Logger.e(SqliteObjectPersistor.TAG, "Bundle info " + bundleInfo.toString()
                        + " has NOT been written to DB");
            }
        }
        cursor.close();

        // Delete all unreferenced bundle infos
        cursor =
                mDB.query(TABLE_BUNDLE_INFO, null /* columns */, COLUMN_HASH + " != '" + md5Hash + "'" /* selection */,
                        null, null, null, null, null);

        StringBuilder deleteIds = new StringBuilder();
        if (cursor.getCount() > 0) {
            int columnId = cursor.getColumnIndex(COLUMN_ID);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long id = cursor.getLong(columnId);
                // A bundle info row is deleted only when no event row references its id.
                Cursor c2 =
                        mDB.query(TABLE_EVENT, null /* projection */, COLUMN_BUNDLE_INFO_ID + " = " + id /* selection */,
                                null /* selectionArgs */, null, null, null);
                if (c2.getCount() == 0) {
                    if (deleteIds.length() != 0) {
                        deleteIds.append(", ");
                    }
                    deleteIds.append(id);
                }

                c2.close();

                cursor.moveToNext();
            }
        }

        cursor.close();
        // An empty list would produce "IN ()", so the delete runs only when at least one id was
        // collected.
        if (deleteIds.length() > 0) {
            mDB.delete(TABLE_BUNDLE_INFO, COLUMN_ID + " IN (" + deleteIds.toString() + ")", null /* whereArgs */);
        }

        // Load the cached events from the db
        mEvents = loadEventsIntoMemory(mDB, TABLE_EVENT);
    }

    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(TABLE_CREATE_STATEMENT_EVENT);
            db.execSQL(TABLE_CREATE_STATEMENT_BUNDLE_INFO);
        } catch (SQLiteException ex) {
            Logger.e("Error creating database", ex);
            throw ex;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int,
     * int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Just drop the tables and recreate them
        try {
            // Any version change drops all cached events and bundle infos, so raising
            // OBJECTDB_VERSION discards everything stored so far.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUNDLE_INFO);
            db.execSQL(TABLE_CREATE_STATEMENT_EVENT);
            db.execSQL(TABLE_CREATE_STATEMENT_BUNDLE_INFO);
        } catch (SQLiteException ex) {
            Logger.e("Error upgrading database", ex);
            throw ex;
        }
    }

    private synchronized List<T> loadEventsIntoMemory(SQLiteDatabase db, String table) throws IOException {
        Cursor cursor = null;
        // Load at most MAX_IN_MEMORY_EVENTS events to memory
        try {
            // No orderBy is given, so SQLite decides which rows fill the MAX_IN_MEMORY_EVENTS
            // slots.
            cursor = db.query(table, null, null, null, null, null, null, String.valueOf(MAX_IN_MEMORY_EVENTS));
        } catch (android.database.SQLException e) {
            // If the query fails, cursor stays null and the method returns an empty list.
            Logger.wtf("Database can not be opened", e);
        }

        List<T> events = new ArrayList<T>(MAX_IN_MEMORY_EVENTS);

        // If nothing is returned by the query just return and don't do
        // anything
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return events;
        }

        int columnId = cursor.getColumnIndex(COLUMN_ID);
        int columnBundleInfoIndex = cursor.getColumnIndex(COLUMN_BUNDLE_INFO_ID);
        int columnDataIndex = cursor.getColumnIndex(COLUMN_DATA);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int id = cursor.getInt(columnId);
            long bundleInfoId = cursor.getLong(columnBundleInfoIndex);
            T event = getDeserializedObject(cursor.getBlob(columnDataIndex));
            // A row whose blob cannot be deserialized is skipped in memory but stays in the table.
            if (event != null) {
                event.setPersistentId(id);
                event.setBundleInfoPersistenceId(bundleInfoId);
                events.add(event);
            }

            cursor.moveToNext();
        }

        cursor.close();
        return events;
    }

    /**
     * Returns null, not an empty list, when loading throws IOException.
     */
    private synchronized List<T> loadEventsIntoMemoryeSafely(SQLiteDatabase db, String table) {
        List<T> events = null;
        try {
            events = loadEventsIntoMemory(db, table);
        } catch (IOException e) {
            Logger.wtf("Did fail to load events from database", e);
        }
        return events;
    }

    /**
     * Returns null, not an empty list, when the query throws a database exception.
     */
    private synchronized List<T> loadEventsIntoMemoryeSafely(String table) {
        List<T> events = null;
        try {
            events = loadEventsIntoMemoryeSafely(mDB, table);
        } catch (android.database.SQLException e) {
            Logger.wtf("Database can not be opened", e);
        }
        return events;
    }

    @SuppressWarnings("unchecked")
    private T getDeserializedObject(byte[] data) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
            // Generic casts are erased, so a wrong element type is not caught here but surfaces
            // where the caller uses T.
            T obj = (T) ois.readObject();
            ois.close();

            return obj;
        } catch (ClassNotFoundException e) {
            Logger.wtf("Unknown class de-serializing object", e);
        } catch (Throwable err) {
            Logger.e("Error adding item from SQLite cache.", err);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getDeserializedMap(byte[] data) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
            Map<String, Object> obj = (Map<String, Object>) ois.readObject();
            ois.close();

            return obj;
        } catch (ClassNotFoundException e) {
            Logger.wtf("Unknown class de-serializing object", e);
        } catch (Throwable err) {
            Logger.e("Error adding item from SQLite cache.", err);
        }
        return null;
    }

    // **************************************************************
    // INSERT
    /**
     * Add an event to the collection and persist it to database.
     * 
     * @param event the Event to add
     * @return the number of items successfully inserted into the collection
     */
    public synchronized int persistEvent(T event) {
        // Persist to database
        byte[] blob = getSerializedObject(event);
        // Nothing is inserted when serialization failed, and the event counts as not persisted.
        if (blob == null) {
            // Do not try to insert in database
            return 0;
        }
        try {
            ContentValues cv = new ContentValues(1);
            cv.put(COLUMN_DATA, blob);
            cv.put(COLUMN_BUNDLE_INFO_ID, mBundleInfoId);
            long result = mDB.insert(TABLE_EVENT, null, cv);

            if (result != -1L) {
                Logger.d(SqliteObjectPersistor.TAG, "Event with id " + result + " written");
                // The persistent ids are set only after a successful insert, so a failed event
                // keeps its previous ids.
                event.setPersistentId(result);
                event.setBundleInfoPersistenceId(mBundleInfoId);
                // The memory list holds at most MAX_IN_MEMORY_EVENTS; later events live only in
                // the table until a reload after removal picks them up.
                if (mEvents.size() < MAX_IN_MEMORY_EVENTS) {
                    mEvents.add(event);
                }
                return 1;
            } else {
                Logger.e(SqliteObjectPersistor.TAG, "Event " + event + " has NOT been written to DB");
            }
        } catch (Exception e) {
            Logger.wtf("Database can not be opened", e);
        }
        return 0;
    }

    /**
     * Add multiple events to the collection.
     * 
     * @param events an Array of events to add
     * @return the number of items successfully inserted into the collection
     */
    public synchronized int persistEvents(T[] events) {
        int itemCount = 0;
        for (T event : events) {
            // A failed event adds 0 and does not stop the loop, so the result is the number
            // actually written.
            itemCount += persistEvent(event);
        }
        return itemCount;
    }

    /**
     * Add multiple events to the collection.
     * 
     * @param events a List of events to add
     * @return the number of items successfully inserted into the collection
     */
    public synchronized int persistEvents(List<T> events) {
        int itemCount = 0;
        for (T event : events) {
            itemCount += persistEvent(event);
        }
        return itemCount;
    }

    // **************************************************************
    // DELETE
    /**
     * Remove Events from the persistent cache.
     * 
     * @param events Array of events to remove from the database
     * @return the number of items deleted from the database, or -1 if no event had a persistent id
     */
    public synchronized int removeEvents(T[] events) {
        String ids = getIdsString(events);

        if (ids.length() != 0) {
            Logger.d(SqliteObjectPersistor.TAG, "Deleting events " + ids + " from the db.");

            int deleted = removeEventsFromDatabase(ids);

            // delete them from memory even if we did not manage to delete them from the db
            mEvents.removeAll(Arrays.asList(events));
            // events.length includes events without a persistent id, which are never sent to the
            // delete.
            if (deleted != events.length) {
                Logger.wtf(SqliteObjectPersistor.TAG, "Error keeping data in sync with db");
            }

            // Always reload event from the db
            mEvents = loadEventsIntoMemoryeSafely(TABLE_EVENT);

            return deleted;
        } else {
            // -1 means no event in the array had a persistent id, so neither the table nor memory
            // was touched.
            return -1;
        }
    }

    /**
     * Convert an array of Events to a comma separated String of IDs.
     * 
     * @param events An array of Events
     * @return The String representation of an array of IDs e.g. "1,4,15,16"
     */
    private static <T extends SessionEvent> String getIdsString(T[] events) {
        StringBuilder ids = new StringBuilder();
        for (T event : events) {
            long id = event.getPersistentId();
            // -1 marks an event that was never written to the table.
            if (id != -1) {
                if (ids.length() != 0) {
                    ids.append(',');
                }
                ids.append(String.valueOf(id));
            }

        }
        return ids.toString();
    }

    /**
     * Delete events from the database with the provided ids.
     * 
     * @param ids A Comma separated list of ids e.g. "1,3,4,5"
     * @return The number of events that were removed from db.
     */
    private int removeEventsFromDatabase(String ids) {
        int deleted = 0;

        try {
            // Actually remove the items from database.
            deleted = mDB.delete(TABLE_EVENT, COLUMN_ID + " IN (" + ids + ")", null /* whereArgs */);
        } catch (Exception e) {
            Logger.wtf("Database can not be opened", e);
        }

        return deleted;
    }

    /**
     * Return the size of the collection.
     * 
     * @return the size of the collection
     */
    public synchronized int getEventCount() {
        return mEvents.size();
    }

    /**
     * Return the element as specified from the element within the collection.
     * 
     * @param index the index of the element to return.
     * @return the indexed element
     */
    public synchronized T getEvent(int index) {
        return mEvents.get(index);
    }

    public synchronized Map<String, Object> getBundleInfoForEvent(T event) {
        Cursor cursor;
        try {
            // The bundle info id comes from the event, so an event never persisted looks up
            // whatever id it currently carries.
            cursor =
                    mDB.query(TABLE_BUNDLE_INFO, null, COLUMN_ID + " = " + event.getBundleInfoPersistenceId(), null,
                            null, null, null, "1");
        } catch (android.database.SQLException e) {
            Logger.wtf("Database can not be opened", e);
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        int columnData = cursor.getColumnIndex(COLUMN_DATA);
        cursor.moveToFirst();
        Map<String, Object> result = getDeserializedMap(cursor.getBlob(columnData));
        cursor.close();
        return result;
    }

    protected String getBundleInfoHash(Map<String, Object> bundleInfo) {
        return md5(bundleInfo.toString());
    }

    private final static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII map contents can hash
            // differently on different platforms.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // The 0xFF mask turns the signed byte into 0..255, for example -1 gives "ff" and
                // 10 gives "a", which the loop pads to "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }

    private static byte[] getSerializedObject(Object obj) {
        byte[] blob = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            // close() flushes the object stream; without it toByteArray could return an incomplete
            // blob.
            oos.close();

            blob = baos.toByteArray();

        } catch (IOException e) {
            Logger.wtf("Did fail to serialize object", e);
        }
        return blob;
    }

    /**
     * Delete all events from the memory cache and from the database.
     */
    public synchronized void clearEvents() {

        Logger.d(TAG, "Will delete " + mEvents.size() + " events from memory cache.");
        // Memory is cleared before the table, so if the delete throws, memory is empty while the
        // rows remain.
        mEvents.clear();
        Logger.d(TAG, "Did delete events from memory cache.");
        try {
            Logger.d(TAG, "Will delete events from db.");
            int deleted = mDB.delete(TABLE_EVENT, null, null);
            Logger.d(TAG, "Did delete " + deleted + " events from db.");
        } catch (Exception e) {
            Logger.wtf("Database can not be opened", e);
        }
    }


}
