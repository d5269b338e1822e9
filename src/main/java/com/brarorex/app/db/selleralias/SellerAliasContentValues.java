/*
 * Collects alias and label values for the seller alias table. The put methods chain and accept
 * null, and update writes the values to the rows a SellerAliasSelection matches.
 */
package com.brarorex.app.db.selleralias;

import android.content.ContentResolver;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractContentValues;

/**
 * Friendly seller names.
 */
public class SellerAliasContentValues extends AbstractContentValues {
    @Override
    public Uri uri() {
        return SellerAliasColumns.CONTENT_URI;
    }

    /**
     * With a null where, no selection is passed, so the update is not filtered.
     */
    public int update(ContentResolver contentResolver, SellerAliasSelection where) {
        return contentResolver.update(uri(), values(), where == null ? null : where.sel(), where == null ? null : where.args());
    }

    public SellerAliasContentValues putAlias(String value) {
        mContentValues.put(SellerAliasColumns.ALIAS, value);
        return this;
    }

    public SellerAliasContentValues putLabel(String value) {
        mContentValues.put(SellerAliasColumns.LABEL, value);
        return this;
    }
}
