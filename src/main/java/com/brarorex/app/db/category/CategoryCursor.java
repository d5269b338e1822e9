package com.brarorex.app.db.category;

import android.database.Cursor;

import com.brarorex.app.db.base.AbstractCursor;

public class CategoryCursor extends AbstractCursor {


    /**
     * Column indexes are cached per instance of this wrapper.
     */
    public CategoryCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Get the {@code category_name} value.
     * Can be {@code null}.
     */

    public String getCategoryName() {
        // Reads the string with no isNull check, so a NULL value comes back as whatever the
        // wrapped cursor's getString gives.
        return getString(getCachedColumnIndexOrThrow(CategoryColumns.CATEGORY_NAME));
    }

    /**
     * Get the {@code category_parent} value.
     * Can be {@code null}.
     */

    public Long getCategoryParent() {
        return getLongOrNull(CategoryColumns.CATEGORY_PARENT);
    }

    /**
     * Get the {@code category_color} value.
     * Can be {@code null}.
     */

    public Integer getCategoryColor() {
        return getIntegerOrNull(CategoryColumns.CATEGORY_COLOR);
    }
}
