/*
 * Builds filter conditions on pics_to_process rows and runs them through the content provider.
 * Each filter method hands its column and values to an inherited helper and returns this, so
 * conditions chain. query passes the accumulated sel() and args() to ContentResolver.query and
 * wraps the Cursor in a PicsToProcessCursor. Equality filters take varargs, while range filters
 * take a single bound.
 */
package com.brarorex.app.db.picstoprocess;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractSelection;

import java.util.Date;

/**
 * Pictures to be processed.
 */
public class PicsToProcessSelection extends AbstractSelection {

    @Override
    public Uri uri() {
        return PicsToProcessColumns.CONTENT_URI;
    }

    public PicsToProcessCursor query(ContentResolver cr, String[] projection, String sortOrder) {
        Cursor c = cr.query(uri(), projection, sel(), args(), sortOrder);
        // ContentResolver.query may return null, and in that case every query overload returns
        // null instead of a wrapped cursor.
        if (c == null) return null;
        return new PicsToProcessCursor(c);
    }

    public PicsToProcessCursor query(ContentResolver cr, String[] projection) {
        // A null sortOrder leaves row order to the provider.
        return query(cr, projection, null);
    }

    public PicsToProcessCursor query(ContentResolver cr) {
        // A null projection requests all columns.
        return query(cr, null, null);
    }



    public PicsToProcessSelection id(long... value) {
        // Only the id condition qualifies its column with the table name, giving
        // pics_to_process._id. Primitive varargs pass through toObjectArray because addEquals
        // takes object arrays, as the byte[], String and Date calls show.
        addEquals("pics_to_process." + PicsToProcessColumns._ID, toObjectArray(value));
        return this;
    }




    /**
     * Receipt ID
     */
    public PicsToProcessSelection receiptId(byte[]... value) {
        addEquals(PicsToProcessColumns.RECEIPT_ID, value);
        return this;
    }

    public PicsToProcessSelection receiptIdNot(byte[]... value) {
        addNotEquals(PicsToProcessColumns.RECEIPT_ID, value);
        return this;
    }
    public PicsToProcessSelection fileName(String... value) {
        addEquals(PicsToProcessColumns.FILE_NAME, value);
        return this;
    }

    public PicsToProcessSelection fileNameNot(String... value) {
        addNotEquals(PicsToProcessColumns.FILE_NAME, value);
        return this;
    }

    public PicsToProcessSelection fileNameLike(String... value) {
        addLike(PicsToProcessColumns.FILE_NAME, value);
        return this;
    }
    public PicsToProcessSelection fileUri(String... value) {
        addEquals(PicsToProcessColumns.FILE_URI, value);
        return this;
    }

    public PicsToProcessSelection fileUriNot(String... value) {
        addNotEquals(PicsToProcessColumns.FILE_URI, value);
        return this;
    }

    public PicsToProcessSelection fileUriLike(String... value) {
        addLike(PicsToProcessColumns.FILE_URI, value);
        return this;
    }
    public PicsToProcessSelection position(int... value) {
        // The int varargs go through toObjectArray just as id does, so position(1, 3) passes two
        // values for the same column.
        addEquals(PicsToProcessColumns.POSITION, toObjectArray(value));
        return this;
    }

    public PicsToProcessSelection positionNot(int... value) {
        addNotEquals(PicsToProcessColumns.POSITION, toObjectArray(value));
        return this;
    }

    /**
     * Each range filter on position takes one int, so a range such as positionGtEq(2) followed by
     * positionLt(5) chains two conditions on the column.
     */
    public PicsToProcessSelection positionGt(int value) {
        addGreaterThan(PicsToProcessColumns.POSITION, value);
        return this;
    }

    public PicsToProcessSelection positionGtEq(int value) {
        addGreaterThanOrEquals(PicsToProcessColumns.POSITION, value);
        return this;
    }

    public PicsToProcessSelection positionLt(int value) {
        addLessThan(PicsToProcessColumns.POSITION, value);
        return this;
    }

    public PicsToProcessSelection positionLtEq(int value) {
        addLessThanOrEquals(PicsToProcessColumns.POSITION, value);
        return this;
    }

    public PicsToProcessSelection addedTime(Date... value) {
        addEquals(PicsToProcessColumns.ADDED_TIME, value);
        return this;
    }

    public PicsToProcessSelection addedTimeNot(Date... value) {
        addNotEquals(PicsToProcessColumns.ADDED_TIME, value);
        return this;
    }

    /**
     * Takes millisecond values, matching what putAddedTime stores. The Date overloads hand Date
     * objects to the base helpers, and the range filters below accept only Date.
     */
    public PicsToProcessSelection addedTime(long... value) {
        addEquals(PicsToProcessColumns.ADDED_TIME, toObjectArray(value));
        return this;
    }

    public PicsToProcessSelection addedTimeAfter(Date value) {
        addGreaterThan(PicsToProcessColumns.ADDED_TIME, value);
        return this;
    }

    public PicsToProcessSelection addedTimeAfterEq(Date value) {
        addGreaterThanOrEquals(PicsToProcessColumns.ADDED_TIME, value);
        return this;
    }

    public PicsToProcessSelection addedTimeBefore(Date value) {
        addLessThan(PicsToProcessColumns.ADDED_TIME, value);
        return this;
    }

    public PicsToProcessSelection addedTimeBeforeEq(Date value) {
        addLessThanOrEquals(PicsToProcessColumns.ADDED_TIME, value);
        return this;
    }

    /**
     * Lattice id
     */
    public PicsToProcessSelection latticeId(byte[]... value) {
        // Lattice id and lattice filters pass whole byte arrays as varargs values, as receiptId
        // does.
        addEquals(PicsToProcessColumns.LATTICE_ID, value);
        return this;
    }

    public PicsToProcessSelection latticeIdNot(byte[]... value) {
        addNotEquals(PicsToProcessColumns.LATTICE_ID, value);
        return this;
    }
    public PicsToProcessSelection lattice(byte[]... value) {
        addEquals(PicsToProcessColumns.LATTICE, value);
        return this;
    }

    public PicsToProcessSelection latticeNot(byte[]... value) {
        addNotEquals(PicsToProcessColumns.LATTICE, value);
        return this;
    }

}
