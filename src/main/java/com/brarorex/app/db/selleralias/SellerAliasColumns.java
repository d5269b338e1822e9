/*
 * Names the seller alias table, its provider URI and its columns, which the seller alias
 * ContentValues, Cursor and Selection classes share.
 */
package com.brarorex.app.db.selleralias;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Friendly seller names: an alias and the semicolon-separated seller labels printed on receipts.
 */
public class SellerAliasColumns implements BaseColumns {
    public static final String TABLE_NAME = "seller_alias";
    public static final Uri CONTENT_URI = Uri.parse("content://com.brarorex.provider/seller_alias");

    public static final String _ID = new String("_id");

    public static final String ALIAS = "alias";

    public static final String LABEL = "label";

    /**
     * Qualified with the table name, like the _ID filter in SellerAliasSelection.
     */
    public static final String DEFAULT_ORDER = TABLE_NAME + "." +_ID;

    public static final String[] ALL_COLUMNS = new String[] {
            _ID,
            ALIAS,
            LABEL
    };
}
