/*
 * Names the category table, its content URI and its columns as constants that the value builder,
 * cursor and selection classes share. It also tells whether a projection touches any category
 * column other than the id.
 */
package com.brarorex.app.db.category;

import android.net.Uri;
import android.provider.BaseColumns;

public class CategoryColumns implements BaseColumns {

    /**
     * The {@link ContentResolver} URI to access the category table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.brarorex.provider/category");

    public static final String TABLE_NAME = "category";

    public static final String _ID = new String("_id");
    public static final String CATEGORY_NAME = "category_name";
    public static final String CATEGORY_PARENT = "category_parent";
    public static final String CATEGORY_COLOR = "category_color";

    /**
     * Default order of values is by android _ID
     */
    public static final String DEFAULT_ORDER = TABLE_NAME + "." +  CategoryColumns._ID;

    /**
     * All columns of category
     */
    public static final String[] ALL_COLUMNS = new String[]{_ID,
            CATEGORY_NAME,
            CATEGORY_PARENT,
            CATEGORY_COLOR};


    /**
     * A null projection means all columns and so returns true. A name matches bare or
     * table-qualified: {"category.category_color"} returns true, while {"_id"} alone returns
     * false.
     */
    public static boolean hasColumns(String[] projection) {
        if (projection == null) return true;
        for (String c : projection) {
            if (c.equals(CATEGORY_NAME) || c.contains("." + CATEGORY_NAME)) return true;
            if (c.equals(CATEGORY_PARENT) || c.contains("." + CATEGORY_PARENT)) return true;
            if (c.equals(CATEGORY_COLOR) || c.contains("." + CATEGORY_COLOR)) return true;
        }
        return false;
    }

}
