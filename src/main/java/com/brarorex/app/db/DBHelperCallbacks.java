/*
 * Hooks that DBHelper calls around creating, opening and upgrading the database. Only post-create
 * does any work.
 */
package com.brarorex.app.db;

import android.content.Context;

import com.brarorex.math.Currency;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class DBHelperCallbacks {

    private static final String TAG = DBHelperCallbacks.class.getSimpleName();

    public void onPreCreate(Context context, SQLiteDatabase db) {
    }

    /**
     * Runs after every table exists, so the currency table is ready for the seeded rows.
     */
    public void onPostCreate(Context context, SQLiteDatabase db) {
        // Initial data import
        Currency.fillDBWithDefaultCurrencies(db);
    }

    public void onOpen(Context context, SQLiteDatabase db) {
    }

    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
