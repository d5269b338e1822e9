/*
 * Wraps a cursor over currency_rate rows, reading each column through the inherited typed helpers
 * by its CurrencyRateColumns key.
 */
package com.brarorex.app.db.currencyrate;

import android.database.Cursor;

import com.brarorex.app.db.base.AbstractCursor;

import java.util.Date;

/**
 * Rates of currency exchange.
 */
public class CurrencyRateCursor extends AbstractCursor {
    public CurrencyRateCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Declared as a primitive long, unlike the boxed Double and Integer getters below.
     */
    public long getCurrencyValued() {
        long res = getLongOrNull(CurrencyRateColumns.CURRENCY_VALUED);
        return res;
    }

    public long getCurrencyMeasure() {
        long res = getLongOrNull(CurrencyRateColumns.CURRENCY_MEASURE);
        return res;
    }

    /**
     * Reads the column through getDate by name; CurrencyRateContentValues writes this column as
     * epoch milliseconds.
     */
    public Date getExchangeDate() {
        Date res = getDate(CurrencyRateColumns.EXCHANGE_DATE);
        return res;
    }

    public Double getExchangeRate() {
        Double res = getDoubleOrNull(CurrencyRateColumns.EXCHANGE_RATE);
        return res;
    }

    /**
     * Source of exchange rate.
     */
    public Integer getExchangeRateSource() {
        Integer res = getIntegerOrNull(CurrencyRateColumns.EXCHANGE_RATE_SOURCE);
        return res;
    }
}
