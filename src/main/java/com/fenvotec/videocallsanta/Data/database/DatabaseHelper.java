/*
 * Creates record.db with the record table that the recordings list reads; each row keeps file
 * names, display text, a thumbnail blob and a length in seconds. onCreate runs only when the file
 * does not exist yet, and onUpgrade does nothing at version 1.
 */
package com.fenvotec.videocallsanta.Data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The call recordings: table record, one row a recording, as the call screens insert them.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "record.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id rising, which lets the main list sort newest first by _id.
        db.execSQL("CREATE TABLE record (_id INTEGER PRIMARY KEY AUTOINCREMENT, recordFile TEXT, "
                + "recordTitle TEXT, recordDate TEXT, recordTime TEXT, recordChronometter TEXT, "
                + "recordThumbnail BLOB, recordEpisodeFile TEXT, recordSec INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
