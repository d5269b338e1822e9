/*
 * Stand-in for the SQLite Android bindings (org.sqlite.database): the members the app calls,
 * each handed on to the framework's android.database.sqlite.SQLiteDatabase.
 */
package org.sqlite.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Each call runs on the device's built-in SQLite, whereas the real bindings run on their own
 * bundled SQLite build, so the SQL features and engine version here follow the platform.
 */
public final class SQLiteDatabase {
    public final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public void execSQL(String sql) { db.execSQL(sql); }
    public void execSQL(String sql, Object[] bindArgs) { db.execSQL(sql, bindArgs); }
    public Cursor rawQuery(String sql, String[] selectionArgs) { return db.rawQuery(sql, selectionArgs); }
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }
    public long insert(String table, String nullColumnHack, ContentValues values) { return db.insert(table, nullColumnHack, values); }
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) { return db.insertOrThrow(table, nullColumnHack, values); }
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) { return db.update(table, values, whereClause, whereArgs); }
    public int delete(String table, String whereClause, String[] whereArgs) { return db.delete(table, whereClause, whereArgs); }
    public void beginTransaction() { db.beginTransaction(); }
    public void setTransactionSuccessful() { db.setTransactionSuccessful(); }
    public void endTransaction() { db.endTransaction(); }
    public boolean yieldIfContendedSafely() { return db.yieldIfContendedSafely(); }
    public boolean isReadOnly() { return db.isReadOnly(); }
    public void setForeignKeyConstraintsEnabled(boolean enable) { db.setForeignKeyConstraintsEnabled(enable); }
    public void close() { db.close(); }
    public String getPath() { return db.getPath(); }
}
