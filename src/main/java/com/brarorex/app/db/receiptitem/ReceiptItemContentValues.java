/*
 * Collects column values for receipt_item rows through chained put calls and sends them to the
 * content provider as an update on this table's URI, optionally narrowed by a
 * ReceiptItemSelection. Each column has a put method that stores a value and a put...Null method
 * that stores an explicit SQL NULL. Both kinds write into the inherited mContentValues and return
 * this, so they can be chained before update is called.
 */
package com.brarorex.app.db.receiptitem;

import android.content.ContentResolver;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractContentValues;

public class ReceiptItemContentValues extends AbstractContentValues {
    @Override
    public Uri uri() {
        // Supplies the receipt_item URI that update sends its call to.
        return ReceiptItemColumns.CONTENT_URI;
    }


    /**
     * Update row(s) using the values stored by this object and the given selection.
     *
     * @param contentResolver The content resolver to use.
     * @param where           The selection to use (can be null).
     */
    public int update(ContentResolver contentResolver, ReceiptItemSelection where) {
        // The selection string and its arguments both come from the same ReceiptItemSelection; a
        // null where passes null for both, so no filter reaches the provider. The result is the
        // row count the provider reports.
        return contentResolver.update(uri(), values(), where == null ? null : where.sel(), where != null ? where.args() : null);
    }

    /**
     * Item GUID, stored as binary
     */
    public ReceiptItemContentValues putItemGuid(byte[] value) {
        // The GUID goes in as a byte array, so the column receives a binary value, the same form
        // that itemGuid filters on.
        mContentValues.put(ReceiptItemColumns.ITEM_GUID, value);
        return this;
    }

    public ReceiptItemContentValues putItemGuidNull() {
        // An explicit NULL is not the same as never calling a put method: a column absent from the
        // ContentValues is left untouched by an update, while putNull sets it to NULL.
        mContentValues.putNull(ReceiptItemColumns.ITEM_GUID);
        return this;
    }

    /**
     * Receipt ID (parent)
     */
    public ReceiptItemContentValues putReceiptId(Long value) {
        // Calling a put method twice for the same column keeps only the later value, since
        // ContentValues is keyed by column name.
        mContentValues.put(ReceiptItemColumns.RECEIPT_ID, value);
        return this;
    }

    public ReceiptItemContentValues putReceiptIdNull() {
        mContentValues.putNull(ReceiptItemColumns.RECEIPT_ID);
        return this;
    }

    /**
     * Item name, e.g. "Potatoes"
     */
    public ReceiptItemContentValues putItemName(String value) {
        mContentValues.put(ReceiptItemColumns.ITEM_NAME, value);
        return this;
    }

    public ReceiptItemContentValues putItemNameNull() {
        mContentValues.putNull(ReceiptItemColumns.ITEM_NAME);
        return this;
    }

    /**
     * Item cost, e.g. 2.00
     */
    public ReceiptItemContentValues putItemCost(Float value) {
        // Cost, discount and price are stored independently and nothing here derives one from the
        // others; the documented 2.00 minus 0.20 giving 1.80 holds only if the caller puts all
        // three.
        mContentValues.put(ReceiptItemColumns.ITEM_COST, value);
        return this;
    }

    public ReceiptItemContentValues putItemCostNull() {
        mContentValues.putNull(ReceiptItemColumns.ITEM_COST);
        return this;
    }

    /**
     * Item discount, e.g. 0.20
     */
    public ReceiptItemContentValues putItemDiscount(Float value) {
        mContentValues.put(ReceiptItemColumns.ITEM_DISCOUNT, value);
        return this;
    }

    public ReceiptItemContentValues putItemDiscountNull() {
        mContentValues.putNull(ReceiptItemColumns.ITEM_DISCOUNT);
        return this;
    }

    /**
     * Item price, e.g. 1.80
     */
    public ReceiptItemContentValues putItemPrice(Float value) {
        mContentValues.put(ReceiptItemColumns.ITEM_PRICE, value);
        return this;
    }

    public ReceiptItemContentValues putItemPriceNull() {
        mContentValues.putNull(ReceiptItemColumns.ITEM_PRICE);
        return this;
    }

    /**
     * Item quantity / amount, e.g. 1 or 5
     */
    public ReceiptItemContentValues putItemAmount(Float value) {
        // Amount is a Float, so fractional quantities such as 0.5 can be stored as well as whole
        // counts.
        mContentValues.put(ReceiptItemColumns.ITEM_AMOUNT, value);
        return this;
    }

    public ReceiptItemContentValues putItemAmountNull() {
        mContentValues.putNull(ReceiptItemColumns.ITEM_AMOUNT);
        return this;
    }

    /**
     * Item position in the receipt
     */
    public ReceiptItemContentValues putItemPos(Integer value) {
        // The position is stored as given, with no check against the positions of other items on
        // the same receipt.
        mContentValues.put(ReceiptItemColumns.ITEM_POS, value);
        return this;
    }

    public ReceiptItemContentValues putItemPosNull() {
        mContentValues.putNull(ReceiptItemColumns.ITEM_POS);
        return this;
    }

    /**
     * Category ID
     */
    public ReceiptItemContentValues putCategory(Long value) {
        // Category holds a Long id; nothing here checks that a matching category exists.
        mContentValues.put(ReceiptItemColumns.CATEGORY, value);
        return this;
    }

    public ReceiptItemContentValues putCategoryNull() {
        mContentValues.putNull(ReceiptItemColumns.CATEGORY);
        return this;
    }

    /**
     * Tags
     */
    public ReceiptItemContentValues putTags(String value) {
        mContentValues.put(ReceiptItemColumns.TAGS, value);
        return this;
    }

    public ReceiptItemContentValues putTagsNull() {
        mContentValues.putNull(ReceiptItemColumns.TAGS);
        return this;
    }

    /**
     * Flag if item has been exported
     */
    public ReceiptItemContentValues putItemExported(Boolean value) {
        // The flag uses the Boolean overload of ContentValues.put, while the other columns use
        // Long, Float, Integer, String or byte[].
        mContentValues.put(ReceiptItemColumns.ITEM_EXPORTED, value);
        return this;
    }

    public ReceiptItemContentValues putItemExportedNull() {
        mContentValues.putNull(ReceiptItemColumns.ITEM_EXPORTED);
        return this;
    }
}
