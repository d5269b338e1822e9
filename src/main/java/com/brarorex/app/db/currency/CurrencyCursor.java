/*
 * Wraps a cursor over currency rows; the two text columns go through the cached column-index
 * lookup and the two flag columns through the inherited getBoolean.
 */
package com.brarorex.app.db.currency;

import android.database.Cursor;

import com.brarorex.app.db.base.AbstractCursor;

public class CurrencyCursor extends AbstractCursor {
    public CurrencyCursor(Cursor cursor) {
        super(cursor);
    }

    public String getCurrencyCode3() {
        String res = getString(getCachedColumnIndexOrThrow(CurrencyColumns.CURRENCY_CODE3));
        return res;
    }

    public String getCurrencyDescr() {
        String res = getString(getCachedColumnIndexOrThrow(CurrencyColumns.CURRENCY_DESCR));
        return res;
    }

    /**
     * Reads through getBoolean by column name, returning a boxed Boolean rather than a primitive.
     */
    public Boolean getEnabled() {
        Boolean res = getBoolean(CurrencyColumns.ENABLED);
        return res;
    }

    public Boolean getPreset() {
        Boolean res = getBoolean(CurrencyColumns.PRESET);
        return res;
    }
}
