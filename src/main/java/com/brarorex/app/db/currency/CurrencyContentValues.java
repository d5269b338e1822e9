/*
 * Collects column values for currency rows in the inherited mContentValues and writes them through
 * a ContentResolver at the currency URI. Each put method returns this so calls chain, and update
 * then sends values() along with the selection's clause and arguments.
 */
package com.brarorex.app.db.currency;

import android.content.ContentResolver;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractContentValues;

public class CurrencyContentValues extends AbstractContentValues {
    @Override
    public Uri uri() {
        return CurrencyColumns.CONTENT_URI;
    }


    /**
     * Update row(s) using the values stored by this object and the given selection.
     *
     * @param contentResolver The content resolver to use.
     * @param where The selection to use (can be null).
     */
    public int update(ContentResolver contentResolver, CurrencySelection where) {
        // A null where passes null for both the clause and its arguments, so no filter is sent to
        // the provider. The result is the row count that ContentResolver.update reports.
        return contentResolver.update(uri(), values(), where == null ? null : where.sel(), where == null ? null : where.args());
    }

    public CurrencyContentValues putCurrencyCode3(String value) {
        mContentValues.put(CurrencyColumns.CURRENCY_CODE3, value);
        return this;
    }

    /**
     * Stores an explicit SQL NULL for the column, unlike leaving the key out, which on update
     * keeps whatever the row already holds.
     */
    public CurrencyContentValues putCurrencyCode3Null() {
        mContentValues.putNull(CurrencyColumns.CURRENCY_CODE3);
        return this;
    }

    public CurrencyContentValues putCurrencyDescr(String value) {
        mContentValues.put(CurrencyColumns.CURRENCY_DESCR, value);
        return this;
    }

    public CurrencyContentValues putCurrencyDescrNull() {
        mContentValues.putNull(CurrencyColumns.CURRENCY_DESCR);
        return this;
    }

    /**
     * ContentValues keeps the Boolean as given, so passing null here has the same effect as
     * putEnabledNull.
     */
    public CurrencyContentValues putEnabled(Boolean value) {
        mContentValues.put(CurrencyColumns.ENABLED, value);
        return this;
    }

    public CurrencyContentValues putEnabledNull() {
        mContentValues.putNull(CurrencyColumns.ENABLED);
        return this;
    }

    public CurrencyContentValues putPreset(Boolean value) {
        mContentValues.put(CurrencyColumns.PRESET, value);
        return this;
    }

    public CurrencyContentValues putPresetNull() {
        mContentValues.putNull(CurrencyColumns.PRESET);
        return this;
    }

}
