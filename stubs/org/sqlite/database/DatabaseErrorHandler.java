/*
 * Stand-in for the SQLite Android bindings (org.sqlite.database): a thin layer over the
 * framework's android.database.sqlite, which does the work.
 */
package org.sqlite.database;

import org.sqlite.database.sqlite.SQLiteDatabase;

public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase dbObj);
}
