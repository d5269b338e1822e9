/*
 * Filters the seller alias table by id, alias or label text, and wraps the query result in a
 * SellerAliasCursor.
 */
package com.brarorex.app.db.selleralias;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractSelection;

/**
 * Friendly seller names.
 */
public class SellerAliasSelection extends AbstractSelection<SellerAliasSelection> {
    @Override
    public Uri uri() {
        return SellerAliasColumns.CONTENT_URI;
    }

    /**
     * Returns null when the resolver does, instead of wrapping it.
     */
    public SellerAliasCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        Cursor cursor = contentResolver.query(uri(), projection, sel(), args(), sortOrder);
        if (cursor == null) return null;
        return new SellerAliasCursor(cursor);
    }

    public SellerAliasCursor query(ContentResolver contentResolver) {
        return query(contentResolver, null, null);
    }

    public SellerAliasSelection id(long... value) {
        addEquals("seller_alias." + SellerAliasColumns._ID, toObjectArray(value));
        return this;
    }

    /**
     * Exact match through =? or IN; a single null value tests IS NULL instead.
     */
    public SellerAliasSelection alias(String... value) {
        addEquals(SellerAliasColumns.ALIAS, value);
        return this;
    }

    /**
     * Compares the whole stored label text, so it does not match one label inside the
     * semicolon-separated list.
     */
    public SellerAliasSelection label(String... value) {
        addEquals(SellerAliasColumns.LABEL, value);
        return this;
    }
}
