/*
 * Exercises the alarm content provider end to end through the application's ContentResolver under
 * Robolectric. It covers insert with and without values, a single-row read, update, an ordered
 * listing and delete, then the URIs and operations the provider refuses. The row helper flattens
 * one alarm's columns into a single space-separated string, so a whole row is compared in one
 * assertion.
 */
package com.fenvotec.videocallsanta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fenvotec.videocallsanta.Alarm.AlarmContract.AlarmContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Alarm.AlarmProvider through a ContentResolver, registered by the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AlarmProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void alarmIsInsertedWithDefaultsReadUpdatedListedAndDeleted() {
        ContentValues message = new ContentValues();
        message.put("message", "Santa calls");
        Uri alarm = resolver.insert(AlarmContent.CONTENT_URI, message);
        // Null values still insert a row, which gives the two-row listing checked below.
        Uri other = resolver.insert(AlarmContent.CONTENT_URI, null);
        // The first insert into this test's database gets id 1.
        assertEquals(AlarmContent.CONTENT_URI + "/1", alarm.toString());

        // All eight numeric columns default to 0, and only the message was supplied.
        assertEquals("0 0 0 0 0 0 0 0 Santa calls ", row(alarm));
        ContentValues change = new ContentValues();
        change.put("hour", 7);
        change.put("enabled", 1);
        // Updating the one-row URI reports one changed row; only hour and enabled change, and the
        // message stays.
        assertEquals(1, resolver.update(alarm, change, null, null));
        assertEquals("0 0 0 7 0 0 0 1 Santa calls ", row(alarm));

        // Sorted by _id, the later insert comes last.
        try (Cursor all = resolver.query(AlarmContent.CONTENT_URI, new String[]{"_id"}, null, null, "_id")) {
            assertEquals(2, all.getCount());
            all.moveToLast();
            assertEquals(ContentUris.parseId(other), all.getLong(0));
        }
        assertEquals(1, resolver.delete(alarm, null, null));
        // Querying a deleted row's URI returns an empty cursor, not null and not an exception.
        try (Cursor gone = resolver.query(alarm, null, null, null, null)) {
            assertEquals(0, gone.getCount());
        }
        try (Cursor left = resolver.query(AlarmContent.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, left.getCount());
        }
    }

    @Test
    public void urisItDoesNotKnowAreRefused() {
        Uri unknown = Uri.parse("content://com.fenvotec.videocallsanta/names");
        // Both URIs are known to the provider, yet insert is refused on the single-row URI and
        // update on the whole-table URI.
        Uri one = ContentUris.withAppendedId(AlarmContent.CONTENT_URI, 1);
        ContentValues values = new ContentValues();
        values.put("hour", 7);
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(one, values));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.update(AlarmContent.CONTENT_URI, values, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }

    /** year month day hour minutes daysofweek alarmtime enabled message alert; NULL shows "null". */
    private String row(Uri alarm) {
        String[] columns = {"year", "month", "day", "hour", "minutes", "daysofweek", "alarmtime",
                "enabled", "message", "alert"};
        try (Cursor cursor = resolver.query(alarm, columns, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // Cursor.getString gives null for SQL NULL, and StringBuilder appends that as "null",
            // so a missing value still shows in the string.
            StringBuilder values = new StringBuilder(cursor.getString(0));
            for (int i = 1; i < columns.length; i++) {
                values.append(' ').append(cursor.getString(i));
            }
            return values.toString();
        }
    }
}
