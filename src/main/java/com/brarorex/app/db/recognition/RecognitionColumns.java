/*
 * Names the recognition table, its provider URI and its columns, which the recognition
 * ContentValues, Cursor and Selection classes use to build writes, reads and filters.
 */
package com.brarorex.app.db.recognition;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Recognition results: the serialised receipt, or the error text, for each recognised receipt.
 */
public class RecognitionColumns implements BaseColumns {
    public static final String TABLE_NAME = "recognition";
    public static final Uri CONTENT_URI = Uri.parse("content://com.brarorex.provider/recognition");

    public static final String _ID = new String("_id");

    public static final String RECEIPT_ID = "receipt_id";

    public static final String RECOGNITION_INFO = "recognition_info";

    public static final String RECOGNITION_ERROR = "recognition_error";

    /**
     * Qualified with the table name, like the _ID filter in RecognitionSelection.
     */
    public static final String DEFAULT_ORDER = TABLE_NAME + "." +_ID;

    /**
     * Projection that lists every column of the table.
     */
    public static final String[] ALL_COLUMNS = new String[] {
            _ID,
            RECEIPT_ID,
            RECOGNITION_INFO,
            RECOGNITION_ERROR
    };
}
