package com.brarorex.app.db.deleteditem;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Deleted items
 */
public class DeletedItemColumns implements BaseColumns {
    public static final String TABLE_NAME = "deleted_item";
    public static final Uri CONTENT_URI = Uri.parse("content://com.brarorex.provider/deleted_item");

    public static final String _ID = new String("_id");

    /**
     * UUID
     */
    public static final String ITEM_GUID = "item_guid";

    /**
     * UUID
     */
    public static final String RECEIPT_GUID = "receipt_guid";

    public static final String RECEIPT_DATE = "receipt_date";

    /**
     * Evaluates to "deleted_item._id". The table prefix keeps ordering unambiguous when tables are
     * joined.
     */
    public static final String DEFAULT_ORDER = TABLE_NAME + "." +_ID;

    // @formatter:off
    public static final String[] ALL_COLUMNS = new String[] {
            _ID,
            ITEM_GUID,
            RECEIPT_GUID,
            RECEIPT_DATE
    };
    // @formatter:on

    public static boolean hasColumns(String[] projection) {
        // A null projection means all columns, so it returns true. Bare names match when they
        // equal one of these constants. Qualified names match through contains().
        if (projection == null) return true;
        for (String c : projection) {
            if (ITEM_GUID.equals(c) || c.contains("." + ITEM_GUID)) return true;
            if (RECEIPT_GUID.equals(c) || c.contains("." + RECEIPT_GUID)) return true;
            if (RECEIPT_DATE.equals(c) || c.contains("." + RECEIPT_DATE)) return true;
        }
        return false;
    }

}
