/*
 * Wraps a cursor over commodity rows and reads each column by its key from CommodityColumns.
 */
package com.brarorex.app.db.commodity;

import android.database.Cursor;

import com.brarorex.app.db.base.AbstractCursor;

public class CommodityCursor extends AbstractCursor {
    public CommodityCursor(Cursor cursor) {
        super(cursor);
    }

    public String getCommodity() {
        String res = getString(getCachedColumnIndexOrThrow(CommodityColumns.COMMODITY));
        return res;
    }

    /**
     * Returns a boxed Long as read by getLongOrNull, not a primitive.
     */
    public Long getCategory() {
        Long res = getLongOrNull(CommodityColumns.CATEGORY);
        return res;
    }
}
