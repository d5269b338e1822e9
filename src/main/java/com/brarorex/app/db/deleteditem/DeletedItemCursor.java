/*
 * Wraps a query Cursor over deleted_item and reads each column of the current row by name. GUIDs
 * come back as raw byte arrays, and the receipt date comes back through the inherited getDate.
 */
package com.brarorex.app.db.deleteditem;

import android.database.Cursor;

import com.brarorex.app.db.base.AbstractCursor;

import java.util.Date;

/**
 * Deleted items
 */
public class DeletedItemCursor extends AbstractCursor {

    public DeletedItemCursor(Cursor cursor) {
        super(cursor);
    }


    /**
     * UUID
     */
    public byte[] getItemGuid() {
        return getBlob(getCachedColumnIndexOrThrow(DeletedItemColumns.ITEM_GUID));
    }


    /**
     * UUID
     */
    public byte[] getReceiptGuid() {
        return getBlob(getCachedColumnIndexOrThrow(DeletedItemColumns.RECEIPT_GUID));
    }

    public Date getReceiptDate() {
        return getDate(DeletedItemColumns.RECEIPT_DATE);
    }

}
