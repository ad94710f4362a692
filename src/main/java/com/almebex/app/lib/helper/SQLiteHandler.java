/*
 * Reads the stored customer from a one-table SQLite database whose file name the caller supplies.
 * onCreate builds the user table when the file is new, and onUpgrade drops the table and rebuilds
 * it.
 */
package com.almebex.app.lib.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/** The logged-in customer, in the SQLite file (dbName) that the host app keeps for the session. */
public class SQLiteHandler extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade, which drops the user table and with it the stored customer.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_USER = "user";
    public static final String KEY_ID = "id";
    public static final String KEY_CUSTOMER_ID = "customer_id";
    public static final String KEY_EMAIL = "email";

    public SQLiteHandler(Context context, String dbName) {
        super(context, dbName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_USER + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_CUSTOMER_ID + " TEXT," + KEY_EMAIL + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        onCreate(db);
    }

    /** The logged-in customer: customerId and customerEmail, both absent when nobody is logged in. */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        // Opening the database may create the file and run onCreate; the table is then empty, and
        // an empty map comes back.
        SQLiteDatabase db = getReadableDatabase();
        // The limit "1" means only the first row is read, even when several rows exist.
        Cursor cursor = db.query(TABLE_USER, new String[]{KEY_CUSTOMER_ID, KEY_EMAIL}, null, null, null, null, null, "1");
        if (cursor.moveToFirst()) {
            // The map keys are camelCase names, not the column names.
            user.put("customerId", cursor.getString(0));
            user.put("customerEmail", cursor.getString(1));
        }
        cursor.close();
        return user;
    }
}
