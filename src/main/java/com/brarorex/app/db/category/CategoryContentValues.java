package com.brarorex.app.db.category;

import android.content.ContentResolver;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractContentValues;

public class CategoryContentValues extends AbstractContentValues {
    @Override
    public Uri uri() {
        return CategoryColumns.CONTENT_URI;
    }


    /**
     * Update row(s) using the values stored by this object and the given selection.
     *
     * @param contentResolver The content resolver to use.
     * @param where The selection to use (can be null).
     */
    public int update(ContentResolver contentResolver, CategorySelection where) {
        // A null selection passes a null clause and null args, which by ContentResolver convention
        // updates every row; returns the updated row count.
        return contentResolver.update(uri(), values(), where == null ? null : where.sel(), where != null ? where.args() : null);
    }

    /**
     * Sets the value even if null
     */
    public CategoryContentValues putCategoryName(String value) {
        mContentValues.put(CategoryColumns.CATEGORY_NAME, value);
        return this;
    }

    /**
     * Stores an explicit NULL, unlike leaving the key out, which leaves the column untouched on
     * update.
     */
    public CategoryContentValues putCategoryNameNull() {
        mContentValues.putNull(CategoryColumns.CATEGORY_NAME);
        return this;
    }

    /**
     * Sets the value even if null
     */
    public CategoryContentValues putCategoryParent(Long value) {
        mContentValues.put(CategoryColumns.CATEGORY_PARENT, value);
        return this;
    }

    public CategoryContentValues putCategoryParentNull() {
        mContentValues.putNull(CategoryColumns.CATEGORY_PARENT);
        return this;
    }

    /**
     * Passing null here also writes NULL.
     */
    public CategoryContentValues putCategoryColor(Integer value) {
        mContentValues.put(CategoryColumns.CATEGORY_COLOR, value);
        return this;
    }

    public CategoryContentValues putCategoryColorNull() {
        mContentValues.putNull(CategoryColumns.CATEGORY_COLOR);
        return this;
    }
}
