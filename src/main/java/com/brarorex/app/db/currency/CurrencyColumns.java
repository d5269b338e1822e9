/*
 * Names the currency table, its content URI and its column keys: a code, a description and the
 * enabled and preset flags. The currency cursor, values and selection classes build their reads,
 * writes and filters from these names.
 */
package com.brarorex.app.db.currency;

import android.net.Uri;
import android.provider.BaseColumns;

public class CurrencyColumns implements BaseColumns {
    public static final String TABLE_NAME = "currency";
    public static final Uri CONTENT_URI = Uri.parse("content://com.brarorex.provider/currency");

    public static final String _ID = new String("_id");
    public static final String CURRENCY_CODE3 = "currency_code3";

    public static final String CURRENCY_DESCR = "currency_descr";

    public static final String ENABLED = "enabled";

    public static final String PRESET = "preset";

    /**
     * Evaluates to "currency._id", the row id qualified with the table name.
     */
    public static final String DEFAULT_ORDER = TABLE_NAME + "." +_ID;

    /**
     * All cursor columns if no projection provided
     */
    public static final String[] ALL_COLUMNS = new String[] {
            _ID,
            CURRENCY_CODE3,
            CURRENCY_DESCR,
            ENABLED,
            PRESET
    };

    /**
     * A null projection means all columns and yields true. Otherwise the first entry naming
     * currency_code3, currency_descr, enabled or preset, bare or after a dot, yields true, and a
     * list holding only _id yields false.
     */
    public static boolean hasColumns(String[] projection) {
        if (projection == null) return true;
        for (String c : projection) {
            if (CURRENCY_CODE3.equals(c) || c.contains("." + CURRENCY_CODE3)) return true;
            if (CURRENCY_DESCR.equals(c) || c.contains("." + CURRENCY_DESCR)) return true;
            if (ENABLED.equals(c) || c.contains("." + ENABLED)) return true;
            if (PRESET.equals(c) || c.contains("." + PRESET)) return true;
        }
        return false;
    }
}
