/*
 * Accumulates filter conditions on the receipt table; each method hands a column name and values
 * to the inherited add helpers and returns this for chaining. query sends the URI, sel() and
 * args() to a ContentResolver and wraps a non-null result in a ReceiptCursor, so filters must be
 * added before query runs. Date and currency columns also get ordered comparisons, while the GUID
 * columns get only equality and inequality.
 */
package com.brarorex.app.db.receipt;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractSelection;

import java.util.Date;

/**
 * Selection for the {@code receipt} table.
 */
public class ReceiptSelection extends AbstractSelection 
{

    @Override
    public Uri uri() {
        return ReceiptColumns.CONTENT_URI;
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection      A list of which columns to return. Passing null will return all columns, which is
     *                        inefficient.
     * @param sortOrder       How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY
     *                        itself). Passing null will use the default sort order, which may be unordered.
     * @return A {@code ReceiptCursor} object, which is positioned before the first entry, or null.
     */
    public ReceiptCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        // sel() and args() are read at this call, so the query reflects only the filters added
        // before it.
        Cursor cursor = contentResolver.query(uri(), projection, sel(), args(), sortOrder);
        // A null from ContentResolver.query is returned as is rather than wrapped, so callers must
        // test for it.
        if (cursor == null) return null;
        return new ReceiptCursor(cursor);
    }

    /**
     * Equivalent of calling {@code query(contentResolver, projection, null)}.
     */
    public ReceiptCursor query(ContentResolver contentResolver, String[] projection) {
        // A null sortOrder leaves ordering to the provider; ReceiptColumns.DEFAULT_ORDER can be
        // passed to the three-argument form to order by id.
        return query(contentResolver, projection, null);
    }

    /**
     * Equivalent of calling {@code query(contentResolver, null, null)}.
     */
    public ReceiptCursor query(ContentResolver contentResolver) {
        return query(contentResolver, null, null);
    }


    /**
     * toObjectArray turns the long[] from the varargs into objects for addEquals; the name is
     * qualified as "receipt._id", matching ReceiptColumns.DEFAULT_ORDER.
     */
    public ReceiptSelection id(long... value) {
        addEquals("receipt." + ReceiptColumns._ID, toObjectArray(value));
        return this;
    }


    /**
     * Each byte[] argument is one candidate GUID, so receiptGuid(a, b) passes a two-element
     * byte[][] to addEquals.
     */
    public ReceiptSelection receiptGuid(byte[]... value) {
        addEquals(ReceiptColumns.RECEIPT_GUID, value);
        return this;
    }

    public ReceiptSelection receiptGuidNot(byte[]... value) {
        addNotEquals(ReceiptColumns.RECEIPT_GUID, value);
        return this;
    }


    public ReceiptSelection receiptGuid2(byte[]... value) {
        addEquals(ReceiptColumns.RECEIPT_GUID2, value);
        return this;
    }

    public ReceiptSelection receiptGuid2Not(byte[]... value) {
        addNotEquals(ReceiptColumns.RECEIPT_GUID2, value);
        return this;
    }


    public ReceiptSelection receiptDate(Date... value) {
        addEquals(ReceiptColumns.RECEIPT_DATE, value);
        return this;
    }

    public ReceiptSelection receiptDateNot(Date... value) {
        addNotEquals(ReceiptColumns.RECEIPT_DATE, value);
        return this;
    }

    /**
     * Same column as the Date overload, taking the millisecond values that ReceiptContentValues
     * writes from Date.getTime().
     */
    public ReceiptSelection receiptDate(Long... value) {
        addEquals(ReceiptColumns.RECEIPT_DATE, value);
        return this;
    }

    /**
     * Strictly after value; AfterEq is inclusive, and Before and BeforeEq are the strict and
     * inclusive less-than counterparts.
     */
    public ReceiptSelection receiptDateAfter(Date value) {
        addGreaterThan(ReceiptColumns.RECEIPT_DATE, value);
        return this;
    }

    public ReceiptSelection receiptDateAfterEq(Date value) {
        addGreaterThanOrEquals(ReceiptColumns.RECEIPT_DATE, value);
        return this;
    }

    public ReceiptSelection receiptDateBefore(Date value) {
        addLessThan(ReceiptColumns.RECEIPT_DATE, value);
        return this;
    }

    public ReceiptSelection receiptDateBeforeEq(Date value) {
        addLessThanOrEquals(ReceiptColumns.RECEIPT_DATE, value);
        return this;
    }

    public ReceiptSelection seller(String... value) {
        addEquals(ReceiptColumns.SELLER, value);
        return this;
    }

    public ReceiptSelection sellerNot(String... value) {
        addNotEquals(ReceiptColumns.SELLER, value);
        return this;
    }

    /**
     * The text columns seller and imageFileName both have a Like form, which passes the values to
     * the inherited addLike as given.
     */
    public ReceiptSelection sellerLike(String... value) {
        addLike(ReceiptColumns.SELLER, value);
        return this;
    }

    public ReceiptSelection imageFileName(String... value) {
        addEquals(ReceiptColumns.IMAGE_FILE_NAME, value);
        return this;
    }

    public ReceiptSelection imageFileNameNot(String... value) {
        addNotEquals(ReceiptColumns.IMAGE_FILE_NAME, value);
        return this;
    }

    public ReceiptSelection imageFileNameLike(String... value) {
        addLike(ReceiptColumns.IMAGE_FILE_NAME, value);
        return this;
    }


    public ReceiptSelection receiptCurrency(Long... value) {
        addEquals(ReceiptColumns.RECEIPT_CURRENCY, value);
        return this;
    }

    public ReceiptSelection receiptCurrencyNot(Long... value) {
        addNotEquals(ReceiptColumns.RECEIPT_CURRENCY, value);
        return this;
    }

    /**
     * The bound is a primitive long, so no null can be passed; Gt and Lt are strict, while GtEq
     * and LtEq are inclusive.
     */
    public ReceiptSelection receiptCurrencyGt(long value) {
        addGreaterThan(ReceiptColumns.RECEIPT_CURRENCY, value);
        return this;
    }

    public ReceiptSelection receiptCurrencyGtEq(long value) {
        addGreaterThanOrEquals(ReceiptColumns.RECEIPT_CURRENCY, value);
        return this;
    }

    public ReceiptSelection receiptCurrencyLt(long value) {
        addLessThan(ReceiptColumns.RECEIPT_CURRENCY, value);
        return this;
    }

    public ReceiptSelection receiptCurrencyLtEq(long value) {
        addLessThanOrEquals(ReceiptColumns.RECEIPT_CURRENCY, value);
        return this;
    }


    /**
     * Takes one Boolean only; toObjectArray wraps it into the array form that addEquals takes.
     */
    public ReceiptSelection locked(Boolean value) {
        addEquals(ReceiptColumns.LOCKED, toObjectArray(value));
        return this;
    }

}
