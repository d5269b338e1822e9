/*
 * Defines the receipt_item table's name, content URI and column names as constants, which the
 * content-values builder and the selection class in this package use to address rows. It also
 * offers a check of whether a projection asks for any column of this table besides the id.
 */
package com.brarorex.app.db.receiptitem;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This table stores Receipt Items
 */
public class ReceiptItemColumns implements BaseColumns {
    public static final String TABLE_NAME = "receipt_item";
    public static final Uri CONTENT_URI = Uri.parse("content://com.brarorex.provider/" + TABLE_NAME);

    /**
     * Holds the same text as BaseColumns._ID, but as a separate String object, so it is equal to
     * the framework name without being the same reference.
     */
    public static final String _ID = new String(BaseColumns._ID);

    /**
     * Item GUID, stored as binary
     */
    public static final String ITEM_GUID = "item_guid";

    /**
     * Receipt ID (parent)
     */
    public static final String RECEIPT_ID = "receipt_id";

    /**
     * Item name, e.g. "Potatoes"
     */
    public static final String ITEM_NAME = "item_name";

    /**
     * Item cost, e.g. 2.00
     */
    public static final String ITEM_COST = "item_cost";

    /**
     * Item discount, e.g. 0.20
     */
    public static final String ITEM_DISCOUNT = "item_discount";

    /**
     * Item price, e.g. 1.80
     */
    public static final String ITEM_PRICE = "item_price";

    /**
     * Item quantity / amount, e.g. 1 or 5
     */
    public static final String ITEM_AMOUNT = "item_amount";

    /**
     * Item position in the receipt
     */
    public static final String ITEM_POS = "item_pos";

    /**
     * Category ID
     */
    public static final String CATEGORY = "category";

    /**
     * Tags
     */
    public static final String TAGS = "tags";

    /**
     * Flag if item has been exported
     */
    public static final String ITEM_EXPORTED = "item_exported";

    /**
     * Qualified with the table name so the order stays unambiguous if a query joins another table
     * that also has an _id column.
     */
    public static final String DEFAULT_ORDER = TABLE_NAME + "." +_ID;

    // @formatter:off
    public static final String[] ALL_COLUMNS = new String[] {
            _ID,
            ITEM_GUID,
            RECEIPT_ID,
            ITEM_NAME,
            ITEM_COST,
            ITEM_DISCOUNT,
            ITEM_PRICE,
            ITEM_AMOUNT,
            ITEM_POS,
            CATEGORY,
            TAGS,
            ITEM_EXPORTED
    };
    // @formatter:on

    public static boolean hasColumns(String[] projection) {
        // A null projection requests every column, so it counts as a match.
        if (projection == null) return true;
        for (String c : projection) {
            // Each entry matches either the bare column name or any text containing the name after
            // a dot, so both item_guid and receipt_item.item_guid return true; _ID is never
            // tested, so a projection of only _id returns false.
            if (ITEM_GUID.equals(c) || c.contains("." + ITEM_GUID)) return true;
            if (RECEIPT_ID.equals(c) || c.contains("." + RECEIPT_ID)) return true;
            if (ITEM_NAME.equals(c) || c.contains("." + ITEM_NAME)) return true;
            if (ITEM_COST.equals(c) || c.contains("." + ITEM_COST)) return true;
            if (ITEM_DISCOUNT.equals(c) || c.contains("." + ITEM_DISCOUNT)) return true;
            if (ITEM_PRICE.equals(c) || c.contains("." + ITEM_PRICE)) return true;
            if (ITEM_AMOUNT.equals(c) || c.contains("." + ITEM_AMOUNT)) return true;
            if (ITEM_POS.equals(c) || c.contains("." + ITEM_POS)) return true;
            if (CATEGORY.equals(c) || c.contains("." + CATEGORY)) return true;
            if (TAGS.equals(c) || c.contains("." + TAGS)) return true;
            if (ITEM_EXPORTED.equals(c) || c.contains("." + ITEM_EXPORTED)) return true;
        }
        return false;
    }

}
