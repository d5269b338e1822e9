/*
 * Filters the recognition table by id, receipt id or error text, and wraps the query result in a
 * RecognitionCursor.
 */
package com.brarorex.app.db.recognition;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractSelection;

/**
 * Recognition results.
 */
public class RecognitionSelection extends AbstractSelection<RecognitionSelection> {
    @Override
    public Uri uri() {
        return RecognitionColumns.CONTENT_URI;
    }

    /**
     * Returns null when the resolver does; a null projection or sort order leaves the choice to
     * the provider.
     */
    public RecognitionCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        Cursor cursor = contentResolver.query(uri(), projection, sel(), args(), sortOrder);
        if (cursor == null) return null;
        return new RecognitionCursor(cursor);
    }

    public RecognitionCursor query(ContentResolver contentResolver) {
        return query(contentResolver, null, null);
    }

    /**
     * The column is qualified with the table name, and several ids become an IN list.
     */
    public RecognitionSelection id(long... value) {
        addEquals("recognition." + RecognitionColumns._ID, toObjectArray(value));
        return this;
    }

    public RecognitionSelection receiptId(byte[]... value) {
        addEquals(RecognitionColumns.RECEIPT_ID, value);
        return this;
    }

    public RecognitionSelection recognitionError(String... value) {
        addEquals(RecognitionColumns.RECOGNITION_ERROR, value);
        return this;
    }

    /**
     * Negated form: NOT IN for several values, <> for one value and IS NOT NULL for a single null.
     */
    public RecognitionSelection recognitionErrorNot(String... value) {
        addNotEquals(RecognitionColumns.RECOGNITION_ERROR, value);
        return this;
    }
}
