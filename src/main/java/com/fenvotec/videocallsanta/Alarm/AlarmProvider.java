/*
 * Stores alarms in a single SQLite table and exposes them through content URIs: "alarm" for the
 * whole table and "alarm/#" for one row by id. The static matcher turns each URI into code 1 or 2,
 * and every operation switches on that code to pick the table, the id filter, or an exception. The
 * helper is built in onCreate, and each query, insert, update or delete opens the database through
 * it. Inserts fill missing columns with defaults, and writes send a change notification for the
 * URI, which cursors returned by query watch.
 */
package com.fenvotec.videocallsanta.Alarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.fenvotec.videocallsanta.log.AppLog;

public class AlarmProvider extends ContentProvider {

    /**
     * Unmatched URIs give NO_MATCH, which falls into each method's default branch and throws.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Set in onCreate; every data method needs it and opens the database through it.
     */
    private SQLiteOpenHelper dbHelper;

    // creates the database structure and handles upgrades
    private static class AlarmDatabaseHelper extends SQLiteOpenHelper {

        public AlarmDatabaseHelper(Context context) {
            // Version 1; raising the number makes onUpgrade run on existing installs.
            super(context, "alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            AppLog.info("AlarmProvider","onCreate - db");
            db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, year INTEGER, month INTEGER, day INTEGER, hour INTEGER, minutes INTEGER, daysofweek INTEGER, alarmtime INTEGER, enabled INTEGER, vibrate INTEGER, message TEXT, alert TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //Drop the table if exists and go back to create method.
            db.execSQL("DROP TABLE IF EXISTS alarms");
            // An upgrade drops every stored alarm and recreates an empty table, so no data carries
            // over.
            onCreate(db);
        }
    }

    static {
        // 1: all alarms
        uriMatcher.addURI("com.fenvotec.videocallsanta", "alarm", 1);

        // 2: a single alarm, # is its id
        uriMatcher.addURI("com.fenvotec.videocallsanta", "alarm/#", 2);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            // all alarms
            case 1:
                queryBuilder.setTables("alarms");
                break;

            // single alarm
            case 2:
                queryBuilder.setTables("alarms");

                queryBuilder.appendWhere("_id="); // ID column needs to be equal to

                // The path is "alarm/<id>", so the id sits at segment index 1; the matcher's #
                // only lets digits through.
                queryBuilder.appendWhere(uri.getPathSegments().get(1)); // id at index 1 in the path
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // Caller selection and selectionArgs are added to the id filter built above; groupBy and
        // having are not used.
        cursor = queryBuilder.query(dbHelper.getReadableDatabase(),
                projection,     // projection defines columns you interested in
                selection,
                selectionArgs,
                null, //groups
                null, //filter
                sortOrder);


        if (cursor != null) {
            // Cursors registered on this URI are told to requery when notifyChange is sent for it
            // by the write methods.
            cursor.setNotificationUri(getContext().getContentResolver(), uri); // lets the cursor be notified when the data changes
        }
        return cursor;
    }


    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/alarms"; // all alarms
            case 2:
                return "vnd.android.cursor.item/alarms"; // single alarm
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {

        ContentValues defaultValues;

        if (uriMatcher.match(uri) != 1) { // inserts are only allowed on the all-alarms URI
            throw new IllegalArgumentException("Cannot insert into URL: " + uri);
        }
        // if values passed copy them
        if (values != null) {
            // The copy constructor keeps the caller's values unchanged when defaults are added.
            defaultValues = new ContentValues(values);
        }
        //otherwise create a new Content values
        else {
            defaultValues = new ContentValues();
        }
        // If values not included, set them to a default value
        if (defaultValues.containsKey("year") == false) {
            defaultValues.put("year", 0);
        }
        if (defaultValues.containsKey("month") == false) {
            defaultValues.put("month", 0);
        }
        if (defaultValues.containsKey("day") == false) {
            defaultValues.put("day", 0);
        }
        if (defaultValues.containsKey("hour") == false) {
            defaultValues.put("hour", 0);
        }
        if (defaultValues.containsKey("minutes") == false) {
            defaultValues.put("minutes", 0);
        }
        if (defaultValues.containsKey("daysofweek") == false) {
            defaultValues.put("daysofweek", 0);
        }
        if (defaultValues.containsKey("alarmtime") == false) {
            defaultValues.put("alarmtime", 0);
        }
        if (defaultValues.containsKey("enabled") == false) {
            defaultValues.put("enabled", 0);
        }
        if (defaultValues.containsKey("message") == false) {
            defaultValues.put("message", "");
        }
        if (defaultValues.containsKey("alert") == false) {
            defaultValues.put("alert", "");
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // If the values were empty, the message column is inserted as null so SQLite still gets a
        // valid row.
        long rowID = db.insert("alarms", "message", defaultValues); // nullColumnHack is the message column

        // a negative value means the insert failed
        if (rowID >= 0) {
            // The returned URI is built from AlarmContract's content URI plus the new id, e.g. id
            // 7 gives that URI with "/7" appended.
            Uri insertedRow = ContentUris.withAppendedId(AlarmContract.AlarmContent.CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(insertedRow, null);
            return insertedRow;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new AlarmDatabaseHelper(getContext());
        // Returning true marks the provider as loaded; the database file itself is only opened on
        // first use.
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // Only the single-alarm URI is accepted; selection and selectionArgs are not used, only
        // the id.
        int uriType = uriMatcher.match(uri);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // only a single alarm can be updated
        int rowsUpdated = 0; // number of affected rows
        switch (uriType) {
            case 2:
                String id = uri.getPathSegments().get(1);
                // Long.parseLong throws NumberFormatException for ids too large for a long, before
                // any update runs.
                rowsUpdated = db.update("alarms", values, "_id=" + Long.parseLong(id), null);
                break;

            default:
                throw new UnsupportedOperationException("Cannot update URL: " + uri);
        }
        // Notifies even when zero rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted = 0;
        switch (uriMatcher.match(uri)) {
            // whole table
            case 1:
                // A null selection here deletes every alarm in the table.
                rowsDeleted = db.delete("alarms", selection, selectionArgs);
                break;

            case 2:
                String id = uri.getPathSegments().get(1);
                Long.parseLong(id); // rejects ids that are not numbers
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete("alarms", "_id=" + id, selectionArgs);
                } else {
                    // The caller's condition is wrapped in parentheses so an OR inside it cannot
                    // widen the match past this id; e.g. id 3 with "enabled=1" gives "_id=3 AND
                    // (enabled=1)".
                    rowsDeleted = db.delete("alarms", "_id=" + id + " AND (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Cannot delete from URL: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }
}
