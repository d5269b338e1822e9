/*
 * Collects column values for deleted_item rows and sends them to the content provider at
 * DeletedItemColumns.CONTENT_URI. Each put method writes into the inherited mContentValues and
 * returns this, so calls chain before update() or any other use of values(). Receipt dates are
 * stored as epoch milliseconds.
 */
package com.brarorex.app.db.deleteditem;

import android.content.ContentResolver;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractContentValues;

import java.util.Date;

/**
 * Deleted items
 */
public class DeletedItemContentValues extends AbstractContentValues {
    @Override
    public Uri uri() {
        return DeletedItemColumns.CONTENT_URI;
    }


    /**
     * Update row(s) using the values stored by this object and the given selection.
     *
     * @param contentResolver The content resolver to use.
     * @param where The selection to use (can be null).
     */
    public int update(ContentResolver contentResolver, DeletedItemSelection where) {
        // A null where passes no selection and no arguments to ContentResolver.update, so the
        // provider gets no filter; the returned int is the number of rows updated.
        return contentResolver.update(uri(), values(), where == null ? null : where.sel(), where == null ? null : where.args());
    }

    /**
     * UUID
     */
    public DeletedItemContentValues putItemGuid(byte[] value) {
        mContentValues.put(DeletedItemColumns.ITEM_GUID, value);
        return this;
    }


    public DeletedItemContentValues putItemGuidNull() {
        mContentValues.putNull(DeletedItemColumns.ITEM_GUID);
        return this;
    }

    /**
     * UUID
     */
    public DeletedItemContentValues putReceiptGuid(byte[] value) {
        mContentValues.put(DeletedItemColumns.RECEIPT_GUID, value);
        return this;
    }


    public DeletedItemContentValues putReceiptGuidNull() {
        mContentValues.putNull(DeletedItemColumns.RECEIPT_GUID);
        return this;
    }

    public DeletedItemContentValues putReceiptDate(Date value) {
        // Stores epoch milliseconds, so new Date(1500) becomes 1500L, and a null Date stores SQL
        // NULL. A bare null literal matches both putReceiptDate overloads and fails to compile, so
        // use putReceiptDateNull for that case.
        mContentValues.put(DeletedItemColumns.RECEIPT_DATE, value == null ? null : value.getTime());
        return this;
    }

    public DeletedItemContentValues putReceiptDateNull() {
        mContentValues.putNull(DeletedItemColumns.RECEIPT_DATE);
        return this;
    }

    public DeletedItemContentValues putReceiptDate(Long value) {
        mContentValues.put(DeletedItemColumns.RECEIPT_DATE, value);
        return this;
    }

}
