/*
 * Defines the receipt table's name, content URI and column names, which the receipt content
 * values, cursor and selection classes share. ALL_COLUMNS puts _id first. hasColumns tells whether
 * a projection requests any receipt column other than _id.
 */
package com.brarorex.app.db.receipt;

import android.net.Uri;
import android.provider.BaseColumns;

public class ReceiptColumns implements BaseColumns
{

    public static final String TABLE_NAME = "receipt";
    /**
     * Uses the same provider authority as the purchase table; only the table name in the path
     * differs.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.brarorex.provider/" + TABLE_NAME);

    public static final String RECEIPT_GUID = "receipt_guid";

    public static final String RECEIPT_GUID2 = "receipt_guid2";

    public static final String RECEIPT_DATE = "receipt_date";

    public static final String SELLER = "seller";

    public static final String IMAGE_FILE_NAME = "image_file_name";

    public static final String RECEIPT_CURRENCY = "receipt_currency";

    public static final String LOCKED = "locked";

    public static final String _ID = new String("_id");

    /**
     * Gives "receipt._id", matching the qualified name that ReceiptSelection.id uses.
     */
    public static final String DEFAULT_ORDER = TABLE_NAME + "." +  _ID;

    // @formatter:off
    public static final String[] ALL_COLUMNS = new String[] {
            _ID,
            RECEIPT_GUID,
            RECEIPT_GUID2,
            RECEIPT_DATE,
            SELLER,
            IMAGE_FILE_NAME,
            RECEIPT_CURRENCY,
            LOCKED
    };
    // @formatter:on

    public static boolean hasColumns(String[] projection) {
        // Null stands for all columns and counts as a match; an empty array, or one holding only
        // "_id", returns false.
        if (projection == null) return true;
        for (String c : projection) {
            // The ".receipt_guid" test also matches "receipt.receipt_guid2", giving the same true
            // result. Bare names match when they equal one of these constants.
            if (RECEIPT_GUID.equals(c) || c.contains("." + RECEIPT_GUID)) return true;
            if (RECEIPT_GUID2.equals(c) || c.contains("." + RECEIPT_GUID2)) return true;
            if (RECEIPT_DATE.equals(c) || c.contains("." + RECEIPT_DATE)) return true;
            if (SELLER.equals(c) || c.contains("." + SELLER)) return true;
            if (IMAGE_FILE_NAME.equals(c) || c.contains("." + IMAGE_FILE_NAME)) return true;
            if (RECEIPT_CURRENCY.equals(c) || c.contains("." + RECEIPT_CURRENCY)) return true;
            if (LOCKED.equals(c) || c.contains("." + LOCKED)) return true;
        }
        // Reached only when no element matched, e.g. {"_id", "total"} gives false.
        return false;
    }

}
