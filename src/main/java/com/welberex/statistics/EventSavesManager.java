/*
 * Stores statistics events as rows of an SQLite "Events" table so they can be read back later, and
 * matches rows by each event's MD5 hash. The public load, save and remove calls each queue one
 * task on the shared single-thread executor. Each task gets the database from the EventDBHelper
 * singleton and then reads, inserts or deletes rows. Loaded events reach EventsLoadingListener on
 * the executor thread, oldest timestamp first. A save skips an event whose hash is already stored
 * and stops inserting once the table holds 1000 rows.
 */
package com.welberex.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps statistics events in the "Events" table until they are removed. Every public call returns
 * at once and does its database work on the manager's own thread.
 */
public class EventSavesManager {
    private static final String TAG = "WelberexStatEventSavesManager";
    /**
     * Row cap checked before each insert; while the table holds this many rows, new events are
     * dropped with a warning until removals bring the count below it.
     */
    private static final int MAX_EVENT_SAVES_AMOUNT = 1000;
    /**
     * One thread runs the queued tasks in the order they were queued, so a save runs before a
     * later remove of the same event, and two saves never both pass the exists check.
     */
    private static final Executor singleThreadExecutor = Executors.newSingleThreadExecutor();

    public static void loadEvents(Context context, EventsLoadingListener listener) {
        loadEventsFromDB(context, listener);
    }

    public static void saveEvent(Context context, Event event) {
        saveEventToDB(context, event);
    }

    public static void removeEvent(Context context, Event event) {
        removeEventFromDB(context, event);
    }

    /**
     * onEventsLoaded runs on the executor thread, after every save or remove queued before this
     * call has finished, so the list reflects them.
     */
    private static void loadEventsFromDB(final Context context, final EventsLoadingListener listener) {
        singleThreadExecutor.execute(new Runnable() {

            @Override
            public void run() {
                ArrayList<Event> events = readEventsFromDB(context);
                listener.onEventsLoaded(events);
            }
        });
    }

    private static void saveEventToDB(final Context context, final Event event) {
        singleThreadExecutor.execute(new Runnable() {

            @Override
            public void run() {
                writeEventToDB(context, event);
            }
        });
    }

    private static void removeEventFromDB(final Context context, final Event event) {
        singleThreadExecutor.execute(new Runnable() {

            @Override
            public void run() {
                deleteEventFromDB(context, event);
            }
        });
    }

    /**
     * Each row's params column holds a JSON object whose values are turned back into strings with
     * toString, so a stored number 5 comes back as "5". A row whose params text is not valid JSON
     * is logged and left out while the rest still load. The stored md5hash is set on the event as
     * read, not recomputed.
     */
    private static ArrayList<Event> readEventsFromDB(Context context) {
        ArrayList<Event> events = new ArrayList<Event>();
        EventDBHelper helper = EventDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("Events", null, null, null, null, null, "timestamp ASC");
        // On an empty table isAfterLast is already true after moveToFirst, so the loop body never
        // runs and an empty list is returned.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            try {
                JSONObject jsonParams = new JSONObject(cursor.getString(cursor.getColumnIndex("params")));
                HashMap<String, String> params = new HashMap<String, String>();
                for (Iterator<?> iterator = jsonParams.keys(); iterator.hasNext();) {
                    String key = (String) iterator.next();
                    params.put(key, jsonParams.get(key).toString());
                }
                Event event = new Event(cursor.getString(cursor.getColumnIndex("eventName")),
                        cursor.getLong(cursor.getColumnIndex("timestamp")),
                        cursor.getString(cursor.getColumnIndex("sessionID")), params);
                event.setMd5Hash(cursor.getString(cursor.getColumnIndex("md5hash")));
                events.add(event);
            } catch (JSONException e) {
                Log.w(TAG, "Could not parse event from DataBase, skipping");
            }
        }
        cursor.close();
        return events;
    }

    /**
     * Inserts only when no row has the event's hash and the table is under the cap. Because every
     * write runs on the one executor thread, the exists check, the count and the insert are never
     * interleaved with another write from this class.
     */
    private static void writeEventToDB(Context context, Event event) {
        EventDBHelper helper = EventDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!eventExistsInDB(event, db)) {
            if (getTableRowsCount(db, "Events") < MAX_EVENT_SAVES_AMOUNT) {
                ContentValues values = new ContentValues();
                values.put("eventName", event.getName());
                values.put("timestamp", event.getTimeStamp());
                values.put("sessionID", event.getSessionID());
                // The params map is stored as one JSON object text, the form readEventsFromDB
                // parses back.
                values.put("params", (new JSONObject(event.getParams())).toString());
                values.put("md5hash", event.getMd5Hash());
                db.insert("Events", null, values);
            } else {
                Log.w(TAG, "Exceeded max event saves amount, this one and all subsequent events will be ignored");
            }
        }
    }

    /**
     * Deletes every row whose md5hash equals the event's hash, so events are matched by hash
     * alone, not by name or timestamp.
     */
    private static void deleteEventFromDB(Context context, Event event) {
        EventDBHelper helper = EventDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("Events", "md5hash = ?", new String[] { String.valueOf(event.getMd5Hash()) });
    }

    private static int getTableRowsCount(SQLiteDatabase db, String tableName) {
        // A COUNT(*) query always yields exactly one row, so moveToFirst needs no check before
        // reading column 0.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM Events", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Fetches the matching rows only to count them; one or more means the event is already stored.
     */
    private static boolean eventExistsInDB(Event event, SQLiteDatabase db) {
        Cursor cursor = db.query("Events", null, "md5hash = ?",
                new String[] { String.valueOf(event.getMd5Hash()) }, null, null, null);
        if (cursor.getCount() != 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    /**
     * Receives a new list, possibly empty, on the executor thread.
     */
    public interface EventsLoadingListener {
        public void onEventsLoaded(ArrayList<Event> events);
    }
}
