/*
 * Names the purchase table, its content URI and its columns, so that the purchase content values,
 * cursor and selection classes all use the same strings. ALL_COLUMNS lists every column with _id
 * first. hasColumns reports whether a projection asks for any column other than _id.
 */
package com.brarorex.app.db.purchase;

import android.net.Uri;
import android.provider.BaseColumns;

public class PurchaseColumns implements BaseColumns
{

    public static final String TABLE_NAME = "purchase";
    public static final Uri CONTENT_URI = Uri.parse("content://com.brarorex.provider/" + TABLE_NAME);

    public static final String PURCHASE_DATE = "purchase_date";

    public static final String PAYLOAD = "payload";

    public static final String SKU = "sku";

    public static final String GP_SIGNATURE = "gp_signature";

    public static final String ORDER_ID = "order_id";

    public static final String PRECONSUMED = "preconsumed";

    public static final String CONSUMED = "consumed";

    public static final String BALANCE = "balance";

    public static final String _ID = new String("_id");

    /**
     * Qualified with the table name, giving "purchase._id", the same form that
     * PurchaseSelection.id uses.
     */
    public static final String DEFAULT_ORDER = TABLE_NAME + "." +  _ID;

    // @formatter:off
    public static final String[] ALL_COLUMNS = new String[] {
            _ID,
            PURCHASE_DATE,
            PAYLOAD,
            SKU,
            GP_SIGNATURE,
            ORDER_ID,
            PRECONSUMED,
            CONSUMED,
            BALANCE
    };
    // @formatter:on

    public static boolean hasColumns(String[] projection) {
        // A null projection means all columns, so it counts as a match; an empty array skips the
        // loop and returns false.
        if (projection == null) return true;
        for (String c : projection) {
            // A bare name matches when it equals one of these constants; a
            // qualified name such as "purchase.sku" matches through the dot check. A null element
            // throws.
            if (PURCHASE_DATE.equals(c) || c.contains("." + PURCHASE_DATE)) return true;
            if (PAYLOAD.equals(c) || c.contains("." + PAYLOAD)) return true;
            if (SKU.equals(c) || c.contains("." + SKU)) return true;
            if (GP_SIGNATURE.equals(c) || c.contains("." + GP_SIGNATURE)) return true;
            if (ORDER_ID.equals(c) || c.contains("." + ORDER_ID)) return true;
            if (PRECONSUMED.equals(c) || c.contains("." + PRECONSUMED)) return true;
            if (CONSUMED.equals(c) || c.contains("." + CONSUMED)) return true;
            if (BALANCE.equals(c) || c.contains("." + BALANCE)) return true;
        }
        // Reached only when no element matched, so {"_id"} gives false, while {"_id", "sku"}
        // returns true on its second element.
        return false;
    }

}
