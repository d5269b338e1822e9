/*
 * Stand-in for the SQLite Android bindings (org.sqlite.database): hands corruption on to the
 * framework's default handler, which deletes the damaged file.
 */
package org.sqlite.database;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class DefaultDatabaseErrorHandler implements DatabaseErrorHandler {
    public void onCorruption(SQLiteDatabase dbObj) {
        new android.database.DefaultDatabaseErrorHandler().onCorruption(dbObj.db);
    }
}
