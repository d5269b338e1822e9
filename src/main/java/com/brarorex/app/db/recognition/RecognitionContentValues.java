/*
 * Collects column values for the recognition table and writes them through a ContentResolver. Each
 * put method returns this so calls can be chained, and update applies the collected values to the
 * rows a RecognitionSelection matches.
 */
package com.brarorex.app.db.recognition;

import android.content.ContentResolver;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractContentValues;

/**
 * Recognition results.
 */
public class RecognitionContentValues extends AbstractContentValues {
    @Override
    public Uri uri() {
        return RecognitionColumns.CONTENT_URI;
    }

    /**
     * A null where passes no selection and no arguments, so the update is not filtered.
     */
    public int update(ContentResolver contentResolver, RecognitionSelection where) {
        return contentResolver.update(uri(), values(), where == null ? null : where.sel(), where == null ? null : where.args());
    }

    /**
     * Rejects null with IllegalArgumentException, unlike the other two puts, which store null as
     * given.
     */
    public RecognitionContentValues putReceiptId(byte[] value) {
        if (value == null) {
            throw new IllegalArgumentException("value for receiptId must not be null");
        }
        mContentValues.put(RecognitionColumns.RECEIPT_ID, value);
        return this;
    }

    public RecognitionContentValues putRecognitionInfo(byte[] value) {
        mContentValues.put(RecognitionColumns.RECOGNITION_INFO, value);
        return this;
    }

    public RecognitionContentValues putRecognitionError(String value) {
        mContentValues.put(RecognitionColumns.RECOGNITION_ERROR, value);
        return this;
    }
}
