/*
 * Collects currency_rate column values in the inherited mContentValues and applies them with
 * update through a ContentResolver at the currency_rate URI. The Date setter turns its argument
 * into epoch milliseconds. The rate and source setters take boxed values and have explicit null
 * variants, while the two currency setters take primitive longs and have none.
 */
package com.brarorex.app.db.currencyrate;

import android.content.ContentResolver;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractContentValues;

import java.util.Date;

public class CurrencyRateContentValues extends AbstractContentValues {
    @Override
    public Uri uri() {
        return CurrencyRateColumns.CONTENT_URI;
    }


    /**
     * Update row(s) using the values stored by this object and the given selection.
     *
     * @param contentResolver The content resolver to use.
     * @param where The selection to use (can be null).
     */
    public int update(ContentResolver contentResolver, CurrencyRateSelection where) {
        // With a null where, a null clause and null arguments go to the provider; returns the row
        // count from ContentResolver.update.
        return contentResolver.update(uri(), values(), where == null ? null : where.sel(), where == null ? null : where.args());
    }

    /**
     * Takes a primitive parameter, so this column cannot be set to null through this class.
     */
    public CurrencyRateContentValues putCurrencyValued(long value) {
        mContentValues.put(CurrencyRateColumns.CURRENCY_VALUED, value);
        return this;
    }

    public CurrencyRateContentValues putCurrencyMeasure(long value) {
        mContentValues.put(CurrencyRateColumns.CURRENCY_MEASURE, value);
        return this;
    }

    public CurrencyRateContentValues putExchangeDate(Date value) {
        // Rejects null up front, since this column has no null setter; otherwise stores getTime(),
        // so a Date one second after the epoch is stored as 1000.
        if (value == null) throw new IllegalArgumentException("value for exchangeDate must not be null");
        mContentValues.put(CurrencyRateColumns.EXCHANGE_DATE, value.getTime());
        return this;
    }

    /**
     * Stores the long unchanged, so callers must pass epoch milliseconds to match what the Date
     * overload writes.
     */
    public CurrencyRateContentValues putExchangeDate(long value) {
        mContentValues.put(CurrencyRateColumns.EXCHANGE_DATE, value);
        return this;
    }

    public CurrencyRateContentValues putExchangeRate(Double value) {
        mContentValues.put(CurrencyRateColumns.EXCHANGE_RATE, value);
        return this;
    }

    public CurrencyRateContentValues putExchangeRateNull() {
        mContentValues.putNull(CurrencyRateColumns.EXCHANGE_RATE);
        return this;
    }

    public CurrencyRateContentValues putExchangeRateSource(Integer value) {
        mContentValues.put(CurrencyRateColumns.EXCHANGE_RATE_SOURCE, value);
        return this;
    }

    public CurrencyRateContentValues putExchangeRateSourceNull() {
        mContentValues.putNull(CurrencyRateColumns.EXCHANGE_RATE_SOURCE);
        return this;
    }

}
