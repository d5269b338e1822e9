/*
 * Names the commodity table, its content URI and its column keys, which the commodity cursor,
 * values and selection classes use to read, write and filter rows.
 */
package com.brarorex.app.db.commodity;

import android.net.Uri;
import android.provider.BaseColumns;

public class CommodityColumns implements BaseColumns {
    public static final String TABLE_NAME = "commodity";
    public static final Uri CONTENT_URI = Uri.parse("content://com.brarorex.provider/commodity");

    public static final String _ID = new String("_id");
    public static final String COMMODITY = "commodity";

    public static final String CATEGORY = "category";

    public static final String DEFAULT_ORDER = TABLE_NAME + "." +_ID;

    /**
     * All cursor columns if no projection provided
     */
    public static final String[] ALL_COLUMNS = new String[] {
            _ID,
            COMMODITY,
            CATEGORY
    };

    /**
     * Returns true for a null projection, which stands for all columns. Otherwise it returns true
     * once any entry is commodity or category, either bare or qualified like "commodity.category",
     * so a projection holding only _id returns false.
     */
    public static boolean hasColumns(String[] projection) {
        if (projection == null) return true;
        for (String c : projection) {
            if (COMMODITY.equals(c) || c.contains("." + COMMODITY)) return true;
            if (CATEGORY.equals(c) || c.contains("." + CATEGORY)) return true;
        }
        return false;
    }
}
