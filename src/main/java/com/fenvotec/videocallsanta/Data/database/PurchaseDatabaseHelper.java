/*
 * Keeps purchase state in purchase.db in two tables that are filled only when the file is first
 * created. getInstance shares one helper per application context, and getValue and setValue read
 * and update one column of the rows matched by a key column. Callers must use the exact table,
 * column and key strings seeded in onCreate.
 */
package com.fenvotec.videocallsanta.Data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvotec.videocallsanta.episode.EpisodeCatalog;

/**
 * What was bought: OriginalEpisodes(episode, purchased) with one row per episode title of the
 * original catalog, purchased "0" until bought, and PurchaseData(inapp_items, purchased,
 * after_names) with the "Vip Package" row, whose after_names is -1 until a VIP purchase.
 */
public class PurchaseDatabaseHelper extends SQLiteOpenHelper {
    /**
     * The shared helper, replaced when getInstance is called with a different application context.
     */
    private static PurchaseDatabaseHelper instance;
    private final Context context;

    public PurchaseDatabaseHelper(Context context) {
        super(context, "purchase.db", null, 1);
        this.context = context.getApplicationContext();
    }

    public static synchronized PurchaseDatabaseHelper getInstance(Context context) {
        // Comparing application contexts means every activity of one process shares one helper; a
        // new one is made only when the application object differs.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PurchaseDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when purchase.db does not exist yet, so catalog titles added
        // afterwards get no row from here.
        db.execSQL("CREATE TABLE OriginalEpisodes (_id INTEGER PRIMARY KEY AUTOINCREMENT, episode TEXT, purchased TEXT)");
        db.execSQL("CREATE TABLE PurchaseData (_id INTEGER PRIMARY KEY AUTOINCREMENT, inapp_items TEXT, purchased TEXT, after_names TEXT)");
        // load() is called before reading the count and titles, so the rows reflect the catalog as
        // it loads now; for example, three titles give three rows with purchased "0".
        EpisodeCatalog catalog = EpisodeCatalog.getInstance(context);
        catalog.load();
        for (int i = 0; i < catalog.getCount(); i++) {
            ContentValues episode = new ContentValues();
            episode.put("episode", catalog.getTitle(i));
            episode.put("purchased", "0");
            db.insert("OriginalEpisodes", null, episode);
        }
        ContentValues vipPackage = new ContentValues();
        vipPackage.put("inapp_items", "Vip Package");
        vipPackage.put("purchased", "NO");
        vipPackage.put("after_names", "-1");
        db.insert("PurchaseData", null, vipPackage);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The column of the first row whose keyColumn is key, or null when no row matches.
     */
    public String getValue(String table, String keyColumn, String key, String column) {
        // The key is bound as a selection argument rather than joined into the SQL, and
        // try-with-resources closes the cursor on every path.
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{column},
                keyColumn + "=?", new String[]{key}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public void setValue(String table, String keyColumn, String key, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Updates every row whose keyColumn equals key; when no row matches, nothing is written
        // and no row is inserted.
        getWritableDatabase().update(table, values, keyColumn + "=?", new String[]{key});
    }
}
