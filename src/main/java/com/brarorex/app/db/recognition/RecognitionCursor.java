/*
 * Wraps a recognition-table cursor with typed getters that look up each column by its name.
 */
package com.brarorex.app.db.recognition;

import android.database.Cursor;

import com.brarorex.app.db.base.AbstractCursor;

/**
 * Recognition results.
 */
public class RecognitionCursor extends AbstractCursor {
    public RecognitionCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Returns the stored blob as it is, without converting it to a UUID.
     */
    public byte[] getReceiptId() {
        return getBlob(getCachedColumnIndexOrThrow(RecognitionColumns.RECEIPT_ID));
    }

    public byte[] getRecognitionInfo() {
        return getBlob(getCachedColumnIndexOrThrow(RecognitionColumns.RECOGNITION_INFO));
    }

    public String getRecognitionError() {
        return getStringOrNull(RecognitionColumns.RECOGNITION_ERROR);
    }
}
