/*
 * Wraps a Cursor and reads columns by name, turning SQL NULL into Java null for the boxed results.
 * Every getter resolves its name through one index cache kept per cursor instance, so the wrapped
 * cursor looks up each column name only once.
 */
package com.brarorex.app.db.base;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Date;
import java.util.HashMap;

public abstract class AbstractCursor extends CursorWrapper {
    private java.util.HashMap columnIndexCache = new java.util.HashMap();

    public AbstractCursor(Cursor cursor) {
        super(cursor);
    }

    public long getId() {
        return getLongOrNull("_id");
    }


    /**
     * The first call for a name asks the wrapped cursor, which throws if the column is absent. The
     * index it finds is stored, and later calls return it from the map.
     */
    protected int getCachedColumnIndexOrThrow(String columnName) {
        Integer index = (Integer) columnIndexCache.get(columnName);
        if (null == index)
            columnIndexCache.put(columnName, (index = Integer.valueOf(getColumnIndexOrThrow(columnName))));
        return (int) index;
    }

    public String getStringOrNull(String column) {
        Integer index = getCachedColumnIndexOrThrow(column);
        return isNull(index) ? null : getString(index);
    }

    public Integer getIntegerOrNull(String column) {
        Integer index = getCachedColumnIndexOrThrow(column);
        return isNull(index) ? null : getInt(index);
    }

    public Long getLongOrNull(String column) {
        Integer index = getCachedColumnIndexOrThrow(column);
        return isNull(index) ? null : getLong(index);
    }

    public Float getFloatOrNull(String column) {
        Integer index = getCachedColumnIndexOrThrow(column);
        return isNull(index) ? null : getFloat(index);
    }

    public Double getDoubleOrNull(String column) {
        Integer index = getCachedColumnIndexOrThrow(column);
        return isNull(index) ? null : getDouble(index);
    }

    /**
     * Any non-zero integer reads as true, so a stored 2 gives true and 0 gives false.
     */
    public Boolean getBoolean(String column) {
        Integer index = getCachedColumnIndexOrThrow(column);
        return isNull(index) ? null : getInt(index) != 0;
    }

    /**
     * The stored long is taken as milliseconds since the epoch.
     */
    public Date getDate(String column) {
        Integer index = getCachedColumnIndexOrThrow(column);
        return isNull(index) ? null : new Date(getLong(index));
    }
}
