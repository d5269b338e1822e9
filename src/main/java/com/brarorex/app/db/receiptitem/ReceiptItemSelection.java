/*
 * Builds a WHERE clause for receipt_item rows by chaining filter methods, then runs it as a query
 * on this table's content URI and wraps the result in a ReceiptItemCursor. Each filter method
 * hands a column name and its values to a helper inherited from AbstractSelection, such as
 * addEquals, addNotEquals, addLike or addGreaterThan, and returns this, so the filters accumulate
 * on one object. The accumulated sel() and args() are what query sends to the ContentResolver, and
 * the same object can be passed to ReceiptItemContentValues.update to narrow an update.
 */
package com.brarorex.app.db.receiptitem;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractSelection;

public class ReceiptItemSelection extends AbstractSelection {
    @Override
    public Uri uri() {
        // Shared with ReceiptItemContentValues, so a selection built here targets the same URI an
        // update would.
        return ReceiptItemColumns.CONTENT_URI;
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection The projection to use (can be null).
     * @param sortOrder The sort order to use (can be null or empty).
     * @return A {@link ReceiptItemCursor} object, which is positioned before the first entry, or null.
     */
    public ReceiptItemCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        // The projection, selection, arguments and sort order pass through unchanged; a null
        // projection asks for all columns, and a null sort order leaves the ordering to the
        // provider.
        Cursor cursor = contentResolver.query(uri(), projection, sel(), args(), sortOrder);
        // ContentResolver.query can return null; this check avoids wrapping null, so callers must
        // test the result before reading rows.
        if (cursor == null) return null;
        return new ReceiptItemCursor(cursor);
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection The projection to use (can be null).
     * @return A {@link ReceiptItemCursor} object, which is positioned before the first entry, or null.
     */
    public ReceiptItemCursor query(ContentResolver contentResolver, String[] projection) {
        // Passes a null sort order, so rows come back in whatever order the provider applies by
        // default.
        return query(contentResolver, projection, null);
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @return A {@link ReceiptItemCursor} object, which is positioned before the first entry, or null.
     */
    public ReceiptItemCursor query(ContentResolver contentResolver) {
        // Also passes a null projection, so every column of the table is returned.
        return  query(contentResolver, null);
    }

    public ReceiptItemSelection id(long... value) {
        // The id is the only filter whose column is qualified with the table name, which keeps it
        // unambiguous if a query joins a table with its own _id; the primitive long varargs go
        // through toObjectArray before they reach addEquals.
        addEquals(ReceiptItemColumns.TABLE_NAME + "." + ReceiptItemColumns._ID, toObjectArray(value));
        return this;
    }

    /**
     * Item GUID, stored as binary
     */
    public ReceiptItemSelection itemGuid(byte[]... value) {
        // Takes byte arrays, so the GUID is matched in the same binary form that putItemGuid
        // stores.
        addEquals(ReceiptItemColumns.ITEM_GUID, value);
        return this;
    }
    public ReceiptItemSelection itemGuidNot(byte[]... value) {
        addNotEquals(ReceiptItemColumns.ITEM_GUID, value);
        return this;
    }

    /**
     * Receipt ID (parent)
     */
    public ReceiptItemSelection receiptId(Long... value) {
        // Takes boxed Long varargs, so null elements can be passed; the range methods that follow
        // take a primitive long and so can never receive null.
        addEquals(ReceiptItemColumns.RECEIPT_ID, value);
        return this;
    }
    public ReceiptItemSelection receiptIdNot(Long... value) {
        addNotEquals(ReceiptItemColumns.RECEIPT_ID, value);
        return this;
    }
    /**
     * Each range method adds one condition on top of those already present, so receiptIdGtEq(10)
     * followed by receiptIdLt(20) leaves both conditions in the selection.
     */
    public ReceiptItemSelection receiptIdGt(long value) {
        addGreaterThan(ReceiptItemColumns.RECEIPT_ID, value);
        return this;
    }
    public ReceiptItemSelection receiptIdGtEq(long value) {
        addGreaterThanOrEquals(ReceiptItemColumns.RECEIPT_ID, value);
        return this;
    }
    public ReceiptItemSelection receiptIdLt(long value) {
        addLessThan(ReceiptItemColumns.RECEIPT_ID, value);
        return this;
    }
    public ReceiptItemSelection receiptIdLtEq(long value) {
        addLessThanOrEquals(ReceiptItemColumns.RECEIPT_ID, value);
        return this;
    }

    /**
     * Item name, e.g. "Potatoes"
     */
    public ReceiptItemSelection itemName(String... value) {
        addEquals(ReceiptItemColumns.ITEM_NAME, value);
        return this;
    }
    public ReceiptItemSelection itemNameNot(String... value) {
        addNotEquals(ReceiptItemColumns.ITEM_NAME, value);
        return this;
    }
    /**
     * The text columns get a Like variant in place of the range methods that the numeric columns
     * have.
     */
    public ReceiptItemSelection itemNameLike(String... value) {
        addLike(ReceiptItemColumns.ITEM_NAME, value);
        return this;
    }

    /**
     * Item cost, e.g. 2.00
     */
    public ReceiptItemSelection itemCost(Float... value) {
        addEquals(ReceiptItemColumns.ITEM_COST, value);
        return this;
    }
    public ReceiptItemSelection itemCostNot(Float... value) {
        addNotEquals(ReceiptItemColumns.ITEM_COST, value);
        return this;
    }
    public ReceiptItemSelection itemCostGt(float value) {
        addGreaterThan(ReceiptItemColumns.ITEM_COST, value);
        return this;
    }
    public ReceiptItemSelection itemCostGtEq(float value) {
        addGreaterThanOrEquals(ReceiptItemColumns.ITEM_COST, value);
        return this;
    }
    public ReceiptItemSelection itemCostLt(float value) {
        addLessThan(ReceiptItemColumns.ITEM_COST, value);
        return this;
    }
    public ReceiptItemSelection itemCostLtEq(float value) {
        addLessThanOrEquals(ReceiptItemColumns.ITEM_COST, value);
        return this;
    }

    /**
     * Item discount, e.g. 0.20
     */
    public ReceiptItemSelection itemDiscount(Float... value) {
        addEquals(ReceiptItemColumns.ITEM_DISCOUNT, value);
        return this;
    }
    public ReceiptItemSelection itemDiscountNot(Float... value) {
        addNotEquals(ReceiptItemColumns.ITEM_DISCOUNT, value);
        return this;
    }
    public ReceiptItemSelection itemDiscountGt(float value) {
        addGreaterThan(ReceiptItemColumns.ITEM_DISCOUNT, value);
        return this;
    }
    public ReceiptItemSelection itemDiscountGtEq(float value) {
        addGreaterThanOrEquals(ReceiptItemColumns.ITEM_DISCOUNT, value);
        return this;
    }
    public ReceiptItemSelection itemDiscountLt(float value) {
        addLessThan(ReceiptItemColumns.ITEM_DISCOUNT, value);
        return this;
    }
    public ReceiptItemSelection itemDiscountLtEq(float value) {
        addLessThanOrEquals(ReceiptItemColumns.ITEM_DISCOUNT, value);
        return this;
    }

    /**
     * Item price, e.g. 1.80
     */
    public ReceiptItemSelection itemPrice(Float... value) {
        // Price is filtered on its own stored column; it is not computed from cost and discount at
        // query time.
        addEquals(ReceiptItemColumns.ITEM_PRICE, value);
        return this;
    }
    public ReceiptItemSelection itemPriceNot(Float... value) {
        addNotEquals(ReceiptItemColumns.ITEM_PRICE, value);
        return this;
    }
    public ReceiptItemSelection itemPriceGt(float value) {
        addGreaterThan(ReceiptItemColumns.ITEM_PRICE, value);
        return this;
    }
    public ReceiptItemSelection itemPriceGtEq(float value) {
        addGreaterThanOrEquals(ReceiptItemColumns.ITEM_PRICE, value);
        return this;
    }
    public ReceiptItemSelection itemPriceLt(float value) {
        addLessThan(ReceiptItemColumns.ITEM_PRICE, value);
        return this;
    }
    public ReceiptItemSelection itemPriceLtEq(float value) {
        addLessThanOrEquals(ReceiptItemColumns.ITEM_PRICE, value);
        return this;
    }

    /**
     * Item quantity / amount, e.g. 1 or 5
     */
    public ReceiptItemSelection itemAmount(Float... value) {
        // Amount takes Float values, so fractional quantities can be filtered as well as whole
        // counts.
        addEquals(ReceiptItemColumns.ITEM_AMOUNT, value);
        return this;
    }
    public ReceiptItemSelection itemAmountNot(Float... value) {
        addNotEquals(ReceiptItemColumns.ITEM_AMOUNT, value);
        return this;
    }
    public ReceiptItemSelection itemAmountGt(float value) {
        addGreaterThan(ReceiptItemColumns.ITEM_AMOUNT, value);
        return this;
    }
    public ReceiptItemSelection itemAmountGtEq(float value) {
        addGreaterThanOrEquals(ReceiptItemColumns.ITEM_AMOUNT, value);
        return this;
    }
    public ReceiptItemSelection itemAmountLt(float value) {
        addLessThan(ReceiptItemColumns.ITEM_AMOUNT, value);
        return this;
    }
    public ReceiptItemSelection itemAmountLtEq(float value) {
        addLessThanOrEquals(ReceiptItemColumns.ITEM_AMOUNT, value);
        return this;
    }

    /**
     * Item position in the receipt
     */
    public ReceiptItemSelection itemPos(Integer... value) {
        // Position filters take Integer values, matching the Integer that putItemPos stores.
        addEquals(ReceiptItemColumns.ITEM_POS, value);
        return this;
    }
    public ReceiptItemSelection itemPosNot(Integer... value) {
        addNotEquals(ReceiptItemColumns.ITEM_POS, value);
        return this;
    }
    public ReceiptItemSelection itemPosGt(int value) {
        addGreaterThan(ReceiptItemColumns.ITEM_POS, value);
        return this;
    }
    public ReceiptItemSelection itemPosGtEq(int value) {
        addGreaterThanOrEquals(ReceiptItemColumns.ITEM_POS, value);
        return this;
    }
    public ReceiptItemSelection itemPosLt(int value) {
        addLessThan(ReceiptItemColumns.ITEM_POS, value);
        return this;
    }
    public ReceiptItemSelection itemPosLtEq(int value) {
        addLessThanOrEquals(ReceiptItemColumns.ITEM_POS, value);
        return this;
    }

    /**
     * Category ID
     */
    public ReceiptItemSelection category(Long... value) {
        // Category filters compare only the stored Long id; no join to a category table is made
        // here.
        addEquals(ReceiptItemColumns.CATEGORY, value);
        return this;
    }
    public ReceiptItemSelection categoryNot(Long... value) {
        addNotEquals(ReceiptItemColumns.CATEGORY, value);
        return this;
    }
    public ReceiptItemSelection categoryGt(long value) {
        addGreaterThan(ReceiptItemColumns.CATEGORY, value);
        return this;
    }
    public ReceiptItemSelection categoryGtEq(long value) {
        addGreaterThanOrEquals(ReceiptItemColumns.CATEGORY, value);
        return this;
    }
    public ReceiptItemSelection categoryLt(long value) {
        addLessThan(ReceiptItemColumns.CATEGORY, value);
        return this;
    }
    public ReceiptItemSelection categoryLtEq(long value) {
        addLessThanOrEquals(ReceiptItemColumns.CATEGORY, value);
        return this;
    }

    /**
     * Tags
     */
    public ReceiptItemSelection tags(String... value) {
        // Tags live in a single String column, so these filters work on the whole stored text
        // rather than on separate tag entries.
        addEquals(ReceiptItemColumns.TAGS, value);
        return this;
    }
    public ReceiptItemSelection tagsNot(String... value) {
        addNotEquals(ReceiptItemColumns.TAGS, value);
        return this;
    }
    public ReceiptItemSelection tagsLike(String... value) {
        addLike(ReceiptItemColumns.TAGS, value);
        return this;
    }

    /**
     * Flag if item has been exported
     */
    public ReceiptItemSelection itemExported(Boolean value) {
        // Unlike the other equality filters, this one takes a single Boolean rather than varargs
        // and wraps it with toObjectArray, so addEquals gets an array just as in every other call.
        addEquals(ReceiptItemColumns.ITEM_EXPORTED, toObjectArray(value));
        return this;
    }
}
