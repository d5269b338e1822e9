/*
 * Wraps a query Cursor over pics_to_process and reads each column of the current row by name
 * through inherited lookups. Blobs come back as byte arrays, file name and URI as strings, and the
 * added time as a Date. The stored position comes through getIntegerOrNull, typed as a nullable
 * Integer.
 */
package com.brarorex.app.db.picstoprocess;

import android.database.Cursor;

import com.brarorex.app.db.base.AbstractCursor;

import java.util.Date;

/**
 * Pictures to be processed.
 */
public class PicsToProcessCursor extends AbstractCursor {

    public PicsToProcessCursor(Cursor cursor) {
        super(cursor);
    }



    /**
     * Receipt ID
     */
    public byte[] getReceiptId() {
        return getBlob(getCachedColumnIndexOrThrow(PicsToProcessColumns.RECEIPT_ID));
    }


    public String getFileName() {
        return getString(getCachedColumnIndexOrThrow(PicsToProcessColumns.FILE_NAME));
    }


    public String getFileUri() {
        return getString(getCachedColumnIndexOrThrow(PicsToProcessColumns.FILE_URI));
    }


    /**
     * The picture's POSITION column; Cursor.getPosition() stays the cursor's row index.
     */
    public Integer getPicPosition() {
        return getIntegerOrNull(PicsToProcessColumns.POSITION);
    }

    public Date getAddedTime() {
        return getDate(PicsToProcessColumns.ADDED_TIME);
    }


    /**
     * Lattice id
     */
    public byte[] getLatticeId() {
        return getBlob(getCachedColumnIndexOrThrow(PicsToProcessColumns.LATTICE_ID));
    }


    public byte[] getLattice() {
        return getBlob(getCachedColumnIndexOrThrow(PicsToProcessColumns.LATTICE));
    }
}
