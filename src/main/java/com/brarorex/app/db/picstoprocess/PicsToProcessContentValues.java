/*
 * Collects column values for pics_to_process rows bound for PicsToProcessColumns.CONTENT_URI, with
 * chaining setters and an update that applies them to the rows a PicsToProcessSelection picks.
 * Receipt id, file URI, added time and position can never be set to null through this class. Their
 * object setters throw IllegalArgumentException on null, the others take primitives, and none has
 * a Null variant. File name, lattice id and lattice accept null or have an explicit Null setter.
 */
package com.brarorex.app.db.picstoprocess;

import android.content.ContentResolver;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractContentValues;

import java.util.Date;

/**
 * Pictures to be processed.
 */
public class PicsToProcessContentValues extends AbstractContentValues {
    @Override
    public Uri uri() {
        return PicsToProcessColumns.CONTENT_URI;
    }


    /**
     * Update row(s) using the values stored by this object and the given selection.
     *
     * @param contentResolver The content resolver to use.
     * @param where The selection to use (can be null).
     */
    public int update(ContentResolver contentResolver, PicsToProcessSelection where) {
        // With a null where, no selection or arguments reach ContentResolver.update, so the
        // provider applies no filter; the result is the count of updated rows.
        return contentResolver.update(uri(), values(), where == null ? null : where.sel(), where == null ? null : where.args());
    }



    /**
     * Receipt ID
     */
    public PicsToProcessContentValues putReceiptId(byte[] value) {
        // Rejects null before touching mContentValues, so a failed call leaves values set by
        // earlier calls unchanged.
        if (value == null) {
        	throw new IllegalArgumentException("value for receiptId must not be null");
        }
        mContentValues.put(PicsToProcessColumns.RECEIPT_ID, value);
        return this;
    }



    public PicsToProcessContentValues putFileName(String value) {
        mContentValues.put(PicsToProcessColumns.FILE_NAME, value);
        return this;
    }

    public PicsToProcessContentValues putFileNameNull() {
        mContentValues.putNull(PicsToProcessColumns.FILE_NAME);
        return this;
    }

    public PicsToProcessContentValues putFileUri(String value) {
        if (value == null) {
        	throw new IllegalArgumentException("value for fileUri must not be null");
        }
        mContentValues.put(PicsToProcessColumns.FILE_URI, value);
        return this;
    }



    public PicsToProcessContentValues putPosition(int value) {
        mContentValues.put(PicsToProcessColumns.POSITION, value);
        return this;
    }



    public PicsToProcessContentValues putAddedTime(Date value) {
        if (value == null) {
        	throw new IllegalArgumentException("value for addedTime must not be null");
        }
        // Stores epoch milliseconds, the same value putAddedTime(long) takes: new Date(1500) and
        // 1500L both store 1500.
        mContentValues.put(PicsToProcessColumns.ADDED_TIME, value.getTime());
        return this;
    }

    public PicsToProcessContentValues putAddedTime(long value) {
        mContentValues.put(PicsToProcessColumns.ADDED_TIME, value);
        return this;
    }

    /**
     * Lattice id
     */
    public PicsToProcessContentValues putLatticeId(byte[] value) {
        mContentValues.put(PicsToProcessColumns.LATTICE_ID, value);
        return this;
    }


    public PicsToProcessContentValues putLatticeIdNull() {
        mContentValues.putNull(PicsToProcessColumns.LATTICE_ID);
        return this;
    }

    public PicsToProcessContentValues putLattice(byte[] value) {
        mContentValues.put(PicsToProcessColumns.LATTICE, value);
        return this;
    }


    public PicsToProcessContentValues putLatticeNull() {
        mContentValues.putNull(PicsToProcessColumns.LATTICE);
        return this;
    }

}
