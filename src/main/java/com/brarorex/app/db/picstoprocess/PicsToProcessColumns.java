/*
 * Names the pics_to_process table, its provider URI and its column names, for use in projections,
 * selections and content values. hasColumns checks whether a projection asks for any column other
 * than _id.
 */
package com.brarorex.app.db.picstoprocess;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Pictures to be processed.
 */
public class PicsToProcessColumns implements BaseColumns {
    public static final String TABLE_NAME = "pics_to_process";
    public static final Uri CONTENT_URI = Uri.parse("content://com.brarorex.provider/pics_to_process");

    /**
     * Hides BaseColumns._ID with an equal string; comparisons here use equals, so its separate
     * identity does not matter.
     */
    public static final String _ID = new String("_id");



    /**
     * Receipt ID
     */
    public static final String RECEIPT_ID = "receipt_id";



    public static final String FILE_NAME = "file_name";



    public static final String FILE_URI = "file_uri";



    public static final String POSITION = "position";



    public static final String ADDED_TIME = "added_time";



    /**
     * Lattice id
     */
    public static final String LATTICE_ID = "lattice_id";



    public static final String LATTICE = "lattice";

    /**
     * Resolves to "pics_to_process._id", qualified with the table name.
     */
    public static final String DEFAULT_ORDER = TABLE_NAME + "." +_ID;

    // @formatter:off
    public static final String[] ALL_COLUMNS = new String[] {
            _ID,
            RECEIPT_ID,
            FILE_NAME,
            FILE_URI,
            POSITION,
            ADDED_TIME,
            LATTICE_ID,
            LATTICE
    };
    // @formatter:on

    public static boolean hasColumns(String[] projection) {
        // A null projection means all columns, so it returns true. Bare names match when they
        // equal one of these constants. Qualified names such as "pics_to_process.lattice" match
        // through contains().
        if (projection == null) return true;
        // An empty projection skips the loop and returns false, as does one holding only "_id",
        // since _ID is never checked. A null element throws NullPointerException at contains.
        for (String c : projection) {
            if (RECEIPT_ID.equals(c) || c.contains("." + RECEIPT_ID)) return true;
            if (FILE_NAME.equals(c) || c.contains("." + FILE_NAME)) return true;
            if (FILE_URI.equals(c) || c.contains("." + FILE_URI)) return true;
            if (POSITION.equals(c) || c.contains("." + POSITION)) return true;
            if (ADDED_TIME.equals(c) || c.contains("." + ADDED_TIME)) return true;
            // "pics_to_process.lattice_id" would also match the LATTICE check below, since it
            // contains ".lattice", but either check returning true gives the same result.
            if (LATTICE_ID.equals(c) || c.contains("." + LATTICE_ID)) return true;
            if (LATTICE.equals(c) || c.contains("." + LATTICE)) return true;
        }
        return false;
    }

}
