/*
 * Wraps a seller alias cursor with getters for the alias and label text, either of which may be
 * null.
 */
package com.brarorex.app.db.selleralias;

import android.database.Cursor;

import com.brarorex.app.db.base.AbstractCursor;

/**
 * Friendly seller names.
 */
public class SellerAliasCursor extends AbstractCursor {
    public SellerAliasCursor(Cursor cursor) {
        super(cursor);
    }

    public String getAlias() {
        return getStringOrNull(SellerAliasColumns.ALIAS);
    }

    public String getLabel() {
        return getStringOrNull(SellerAliasColumns.LABEL);
    }
}
