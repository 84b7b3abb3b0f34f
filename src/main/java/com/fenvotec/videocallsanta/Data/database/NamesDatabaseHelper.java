/*
 * Creates names.db with a single names table of one text column; the schema does not prevent
 * duplicate names, and version 1 has no upgrade step.
 */
package com.fenvotec.videocallsanta.Data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The names bought or downloaded: table names(name), read in insertion order (ROWID). */
public class NamesDatabaseHelper extends SQLiteOpenHelper {

    public NamesDatabaseHelper(Context context) {
        super(context, "names.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE names (name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
