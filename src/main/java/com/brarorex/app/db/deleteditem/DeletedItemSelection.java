/*
 * Builds filter conditions on deleted_item rows and runs them as a query. Each filter method adds
 * one condition through an inherited helper and returns this for chaining. query then passes the
 * accumulated sel() and args() to ContentResolver.query and wraps the resulting Cursor in a
 * DeletedItemCursor.
 */
package com.brarorex.app.db.deleteditem;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractSelection;

import java.util.Date;

/**
 * Deleted items
 */
public class DeletedItemSelection extends AbstractSelection {

    @Override
    public Uri uri() {
        return DeletedItemColumns.CONTENT_URI;
    }

    public DeletedItemCursor query(ContentResolver cr, String[] projection, String sortOrder) {
        Cursor c = cr.query(uri(), projection, sel(), args(), sortOrder);
        // ContentResolver.query can return null, so callers of every query overload must check for
        // null before using the cursor.
        if (c == null) return null;
        return new DeletedItemCursor(c);
    }

    public DeletedItemCursor query(ContentResolver cr, String[] projection) {
        // A null sortOrder leaves row order to the provider.
        return query(cr, projection, null);
    }

    public DeletedItemCursor query(ContentResolver cr) {
        // A null projection asks the provider for all columns.
        return query(cr, null, null);
    }



    public DeletedItemSelection id(long... value) {
        // Only the id condition is qualified with the table name, as deleted_item._id. The long
        // varargs go through toObjectArray because addEquals takes object arrays, as the byte[],
        // Date and Long arrays passed elsewhere show.
        addEquals("deleted_item." + DeletedItemColumns._ID, toObjectArray(value));
        return this;
    }




    /**
     * UUID
     */
    public DeletedItemSelection itemGuid(byte[]... value) {
        addEquals(DeletedItemColumns.ITEM_GUID, value);
        return this;
    }

    public DeletedItemSelection itemGuidNot(byte[]... value) {
        addNotEquals(DeletedItemColumns.ITEM_GUID, value);
        return this;
    }
    /**
     * UUID
     */
    public DeletedItemSelection receiptGuid(byte[]... value) {
        addEquals(DeletedItemColumns.RECEIPT_GUID, value);
        return this;
    }

    public DeletedItemSelection receiptGuidNot(byte[]... value) {
        addNotEquals(DeletedItemColumns.RECEIPT_GUID, value);
        return this;
    }
    public DeletedItemSelection receiptDate(Date... value) {
        addEquals(DeletedItemColumns.RECEIPT_DATE, value);
        return this;
    }

    public DeletedItemSelection receiptDateNot(Date... value) {
        addNotEquals(DeletedItemColumns.RECEIPT_DATE, value);
        return this;
    }

    /**
     * Takes millisecond values directly, matching what putReceiptDate stores, while the Date
     * overload above hands Date objects to the base helper.
     */
    public DeletedItemSelection receiptDate(Long... value) {
        addEquals(DeletedItemColumns.RECEIPT_DATE, value);
        return this;
    }

    public DeletedItemSelection receiptDateAfter(Date value) {
        addGreaterThan(DeletedItemColumns.RECEIPT_DATE, value);
        return this;
    }

    public DeletedItemSelection receiptDateAfterEq(Date value) {
        addGreaterThanOrEquals(DeletedItemColumns.RECEIPT_DATE, value);
        return this;
    }

    public DeletedItemSelection receiptDateBefore(Date value) {
        addLessThan(DeletedItemColumns.RECEIPT_DATE, value);
        return this;
    }

    public DeletedItemSelection receiptDateBeforeEq(Date value) {
        addLessThanOrEquals(DeletedItemColumns.RECEIPT_DATE, value);
        return this;
    }

}
