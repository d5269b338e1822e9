/*
 * Builds a filter on the category table through chained calls. Each call adds a condition for one
 * column through an inherited helper and returns this. The filter then runs as a query at the
 * category content URI. The selection text and arguments come from sel() and args(), and the
 * result is wrapped so rows can be read through the category getters.
 */
package com.brarorex.app.db.category;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractSelection;

public class CategorySelection extends AbstractSelection {
    @Override
    public Uri uri() {
        return CategoryColumns.CONTENT_URI;
    }

    /**
     * Returns null when the resolver returns no cursor, so callers must check before reading;
     * otherwise rows are read through CategoryCursor.
     */
    public CategoryCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        Cursor cursor = contentResolver.query(uri(), projection, sel(), args(), sortOrder);
        return cursor == null ? null : new CategoryCursor(cursor);
    }

    public CategoryCursor query(ContentResolver contentResolver, String[] projection) {
        return query(contentResolver, projection, null);
    }

    /**
     * Passing null for projection and sort order leaves both choices to the provider.
     */
    public CategoryCursor query(ContentResolver contentResolver) {
        return query(contentResolver, null, null);
    }


    /**
     * The id column is qualified with the table name, and toObjectArray boxes the primitive longs
     * before they are passed on.
     */
    public CategorySelection id(long... value) {
        addEquals(CategoryColumns.TABLE_NAME + "." + CategoryColumns._ID, toObjectArray(value));
        return this;
    }


    public CategorySelection categoryName(String... value) {
        addEquals(CategoryColumns.CATEGORY_NAME, value);
        return this;
    }

    public CategorySelection categoryNameNot(String... value) {
        addNotEquals(CategoryColumns.CATEGORY_NAME, value);
        return this;
    }

    public CategorySelection categoryNameLike(String... value) {
        addLike(CategoryColumns.CATEGORY_NAME, value);
        return this;
    }


    /**
     * Takes boxed Longs, so a null element can be passed; the range variants below take one
     * primitive long instead.
     */
    public CategorySelection categoryParent(Long... value) {
        addEquals(CategoryColumns.CATEGORY_PARENT, value);
        return this;
    }

    public CategorySelection categoryParentNot(Long... value) {
        addNotEquals(CategoryColumns.CATEGORY_PARENT, value);
        return this;
    }

    public CategorySelection categoryParentGt(long value) {
        addGreaterThan(CategoryColumns.CATEGORY_PARENT, value);
        return this;
    }

    public CategorySelection categoryParentGtEq(long value) {
        addGreaterThanOrEquals(CategoryColumns.CATEGORY_PARENT, value);
        return this;
    }

    public CategorySelection categoryParentLt(long value) {
        addLessThan(CategoryColumns.CATEGORY_PARENT, value);
        return this;
    }

    public CategorySelection categoryParentLtEq(long value) {
        addLessThanOrEquals(CategoryColumns.CATEGORY_PARENT, value);
        return this;
    }


    /**
     * Colour filters mirror the parent ones, using Integer for equality and a single int for
     * comparisons.
     */
    public CategorySelection categoryColor(Integer... value) {
        addEquals(CategoryColumns.CATEGORY_COLOR, value);
        return this;
    }

    public CategorySelection categoryColorNot(Integer... value) {
        addNotEquals(CategoryColumns.CATEGORY_COLOR, value);
        return this;
    }

    public CategorySelection categoryColorGt(int value) {
        addGreaterThan(CategoryColumns.CATEGORY_COLOR, value);
        return this;
    }

    public CategorySelection categoryColorGtEq(int value) {
        addGreaterThanOrEquals(CategoryColumns.CATEGORY_COLOR, value);
        return this;
    }

    public CategorySelection categoryColorLt(int value) {
        addLessThan(CategoryColumns.CATEGORY_COLOR, value);
        return this;
    }

    public CategorySelection categoryColorLtEq(int value) {
        addLessThanOrEquals(CategoryColumns.CATEGORY_COLOR, value);
        return this;
    }

}
