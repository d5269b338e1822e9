package com.brarorex.app.db.receiptitem;

import android.database.Cursor;

import com.brarorex.app.db.base.AbstractCursor;

/**
 * Cursor wrapper for the receipt_item table
 */
public class ReceiptItemCursor extends AbstractCursor {
    /**
     * Wraps the given cursor. The getters read the current row, so move the cursor to a row first.
     */
    public ReceiptItemCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Item GUID, stored as binary
     */
    public byte[] getItemGuid() {
        // The column index is looked up through the cached helper, so the column must be in the
        // query's projection.
        return getBlob(getCachedColumnIndexOrThrow(ReceiptItemColumns.ITEM_GUID));
    }

    /**
     * Receipt ID (parent)
     */
    public Long getReceiptId() {
        // Boxed return: an SQL NULL comes back as null, not 0, so unboxing needs a null check.
        return getLongOrNull(ReceiptItemColumns.RECEIPT_ID);
    }

    /**
     * Item name, e.g. "Potatoes"
     */
    public String getItemName() {
        return getString(getCachedColumnIndexOrThrow(ReceiptItemColumns.ITEM_NAME));
    }

    /**
     * Item cost, e.g. 2.00
     */
    public Float getItemCost() {
        return getFloatOrNull(ReceiptItemColumns.ITEM_COST);
    }

    /**
     * Item discount, e.g. 0.20
     */
    public Float getItemDiscount() {
        return getFloatOrNull(ReceiptItemColumns.ITEM_DISCOUNT);
    }

    /**
     * Item price, e.g. 1.80
     */
    public Float getItemPrice() {
        return getFloatOrNull(ReceiptItemColumns.ITEM_PRICE);
    }

    /**
     * Item quantity / amount, e.g. 1 or 5
     */
    public Float getItemAmount() {
        return getFloatOrNull(ReceiptItemColumns.ITEM_AMOUNT);
    }

    /**
     * Item position in the receipt
     */
    public Integer getItemPos() {
        return getIntegerOrNull(ReceiptItemColumns.ITEM_POS);
    }

    /**
     * Category ID
     */
    public Long getCategory() {
        return getLongOrNull(ReceiptItemColumns.CATEGORY);
    }

    /**
     * Tags
     */
    public String getTags() {
        return getString(getCachedColumnIndexOrThrow(ReceiptItemColumns.TAGS));
    }

    /**
     * Flag if item has been exported
     */
    public Boolean getItemExported() {
        return getBoolean(ReceiptItemColumns.ITEM_EXPORTED);
    }
}
