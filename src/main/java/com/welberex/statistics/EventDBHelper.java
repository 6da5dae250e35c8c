/*
 * Creates and opens the SQLite database that holds events, one row each with name, timestamp,
 * parameters as text, session id and an MD5 hash. The hash column is UNIQUE, so the database
 * rejects a second row with the same hash. getInstance hands out one shared helper, built from the
 * first context passed in.
 */
package com.welberex.statistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class EventDBHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "Events";
    
    public static final String MD5HASH_KEY = "md5hash";
    
    public static final String EVENT_NAME_KEY = "eventName";
    
    public static final String PARAMS_KEY = "params";
    
    public static final String TIMESTAMP_KEY = "timestamp";
    
    public static final String SESSION_ID_KEY = "sessionID";

    private static final String DB_NAME = "Events.db";

    private static final int DB_VERSION = 1;

    /**
     * volatile so the double-checked lock in getInstance publishes a fully constructed helper to
     * other threads.
     */
    private static volatile EventDBHelper instance;
    
    public EventDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    
    public static EventDBHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (EventDBHelper.class) {
                // Checked again inside the lock so that two threads passing the first check
                // together create only one helper.
                if (instance == null) {
                    instance = new EventDBHelper(context);
                }
            }
        }
        return instance;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder create_script = new StringBuilder();
        // Yields "CREATE TABLE Events ( _id INTEGER PRIMARY KEY, eventName TEXT,timestamp
        // LONG,params TEXT,sessionID TEXT,md5hash TEXT UNIQUE);".
        create_script.append("CREATE TABLE ").append(TABLE_NAME).append(" ( ")
        .append(BaseColumns._ID).append("  INTEGER PRIMARY KEY, ")
        .append(EVENT_NAME_KEY).append(" TEXT,")
        .append(TIMESTAMP_KEY).append(" LONG,")
        .append(PARAMS_KEY).append(" TEXT,")
        .append(SESSION_ID_KEY).append(" TEXT,")
        .append(MD5HASH_KEY).append(" TEXT UNIQUE);");
        
        db.execSQL(create_script.toString());
        
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
