/*
 * Stand-in for the SQLite Android bindings (org.sqlite.database): opens the database through the
 * framework's android.database.sqlite.SQLiteOpenHelper, in the folder where the framework keeps
 * databases, and hands its callbacks on with the wrapped database.
 */
package org.sqlite.database.sqlite;

import android.content.Context;

import org.sqlite.database.DatabaseErrorHandler;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase wrapped;

    public SQLiteOpenHelper(Context context, String name, Object factory, int version) {
        this(context, name, factory, version, null);
    }

    public SQLiteOpenHelper(Context context, String name, Object factory, int version,
            final DatabaseErrorHandler errorHandler) {
        // The factory argument is ignored and the framework helper gets null, so cursors come from
        // its default factory; the real helper passes the caller's factory on when it opens the
        // database.
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version,
                errorHandler == null ? null : dbObj -> errorHandler.onCorruption(wrap(dbObj))) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapped == null || wrapped.db != db) wrapped = new SQLiteDatabase(db);
        return wrapped;
    }

    public SQLiteDatabase getWritableDatabase() { return wrap(helper.getWritableDatabase()); }
    public SQLiteDatabase getReadableDatabase() { return wrap(helper.getReadableDatabase()); }
    public synchronized void close() { helper.close(); }

    public abstract void onCreate(SQLiteDatabase db);
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    public void onOpen(SQLiteDatabase db) { }
}
