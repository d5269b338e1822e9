/*
 * Collects column values for a receipt row in the inherited mContentValues through chained put
 * methods, then applies them with update. Each put method writes one column and returns this, and
 * each Null variant stores an explicit null. Dates are stored as millisecond longs.
 */
package com.brarorex.app.db.receipt;

import android.content.ContentResolver;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractContentValues;

import java.util.Date;

public class ReceiptContentValues extends AbstractContentValues {
    @Override
    public Uri uri() {
        return ReceiptColumns.CONTENT_URI;
    }


    /**
     * Update row(s) using the values stored by this object and the given selection.
     *
     * @param contentResolver The content resolver to use.
     * @param where The selection to use (can be null).
     */
    public int update(ContentResolver contentResolver, ReceiptSelection where) {
        // A null where passes a null selection and null arguments, which the ContentResolver
        // contract applies to all rows at the URI; the return value is the number of rows changed.
        return contentResolver.update(uri(), values(), where == null ? null : where.sel(), where != null ? where.args() : null);
    }

    /**
     * Receipt GUID
     */
    public ReceiptContentValues putReceiptGuid(byte[] value) {
        mContentValues.put(ReceiptColumns.RECEIPT_GUID, value);
        return this;
    }

    public ReceiptContentValues putReceiptGuidNull() {
        mContentValues.putNull(ReceiptColumns.RECEIPT_GUID);
        return this;
    }

    /**
     * Second receipt GUID
     */
    public ReceiptContentValues putReceiptGuid2(byte[] value) {
        mContentValues.put(ReceiptColumns.RECEIPT_GUID2, value);
        return this;
    }

    public ReceiptContentValues putReceiptGuid2Null() {
        mContentValues.putNull(ReceiptColumns.RECEIPT_GUID2);
        return this;
    }

    /**
     * Receipt Date
     */
    public ReceiptContentValues putReceiptDate(Date value) {
        // A Date becomes its epoch milliseconds, e.g. new Date(1500) stores 1500L; a null Date
        // stores null, the same as putReceiptDateNull.
        mContentValues.put(ReceiptColumns.RECEIPT_DATE, value == null ? null : value.getTime());
        return this;
    }

    public ReceiptContentValues putReceiptDateNull() {
        mContentValues.putNull(ReceiptColumns.RECEIPT_DATE);
        return this;
    }


    /**
     * Takes milliseconds directly, so values must use the same unit as the Date overload for
     * equality filters and ordering to agree.
     */
    public ReceiptContentValues putReceiptDate(Long value) {
        mContentValues.put(ReceiptColumns.RECEIPT_DATE, value);
        return this;
    }

    /**
     * Seller/Organisation
     *
     * Can be {@code null}.
     */
    public ReceiptContentValues putSeller(String value) {
        mContentValues.put(ReceiptColumns.SELLER, value);
        return this;
    }

    public ReceiptContentValues putSellerNull() {
        mContentValues.putNull(ReceiptColumns.SELLER);
        return this;
    }

    /**
     * Path to image file
     *
     * Can be {@code null}.
     */
    public ReceiptContentValues putImageFileName(String value) {
        mContentValues.put(ReceiptColumns.IMAGE_FILE_NAME, value);
        return this;
    }

    public ReceiptContentValues putImageFileNameNull() {
        mContentValues.putNull(ReceiptColumns.IMAGE_FILE_NAME);
        return this;
    }

    /**
     * Receipt default currency
     */
    public ReceiptContentValues putReceiptCurrency(Long value) {
        // ReceiptCursor reads this column with getLongOrNull, and ReceiptSelection compares it
        // against long bounds.
        mContentValues.put(ReceiptColumns.RECEIPT_CURRENCY, value);
        return this;
    }

    public ReceiptContentValues putReceiptCurrencyNull() {
        mContentValues.putNull(ReceiptColumns.RECEIPT_CURRENCY);
        return this;
    }

    /**
     * Receipt is locked
     */
    public ReceiptContentValues putLocked(Boolean value) {
        // A null Boolean is passed to ContentValues.put as null, which gives the same result as
        // putLockedNull.
        mContentValues.put(ReceiptColumns.LOCKED, value);
        return this;
    }

    public ReceiptContentValues putLockedNull() {
        mContentValues.putNull(ReceiptColumns.LOCKED);
        return this;
    }

}
