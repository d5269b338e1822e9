/*
 * Names the currency_rate table, its content URI and its columns: the valued and measure
 * currencies, the exchange date, the rate and its source. The cursor, values and selection classes
 * of this package read and write rows by these keys, and the values class stores the date as a
 * long.
 */
package com.brarorex.app.db.currencyrate;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Rates of currency exchange.
 */
public class CurrencyRateColumns implements BaseColumns {
    public static final String TABLE_NAME = "currency_rate";
    public static final Uri CONTENT_URI = Uri.parse("content://com.brarorex.provider/currency_rate");

    public static final String _ID = new String("_id");

    public static final String CURRENCY_VALUED = "currency_valued";

    public static final String CURRENCY_MEASURE = "currency_measure";

    public static final String EXCHANGE_DATE = "exchange_date";

    public static final String EXCHANGE_RATE = "exchange_rate";

    public static final String EXCHANGE_RATE_SOURCE = "exchange_rate_source";

    /**
     * Evaluates to "currency_rate._id", the row id qualified with the table name.
     */
    public static final String DEFAULT_ORDER = TABLE_NAME + "." +_ID;

    /**
     * All cursor columns if no projection provided
     */
    public static final String[] ALL_COLUMNS = new String[] {
            _ID,
            CURRENCY_VALUED,
            CURRENCY_MEASURE,
            EXCHANGE_DATE,
            EXCHANGE_RATE,
            EXCHANGE_RATE_SOURCE
    };

    /**
     * A null projection stands for all columns and returns true. Otherwise any entry naming one of
     * the five data columns, bare or as "table.column", returns true. Because the check is a
     * substring match, "currency_rate.exchange_rate_source" already satisfies the exchange_rate
     * test.
     */
    public static boolean hasColumns(String[] projection) {
        if (projection == null) return true;
        for (String c : projection) {
            if (CURRENCY_VALUED.equals(c) || c.contains("." + CURRENCY_VALUED)) return true;
            if (CURRENCY_MEASURE.equals(c) || c.contains("." + CURRENCY_MEASURE)) return true;
            if (EXCHANGE_DATE.equals(c) || c.contains("." + EXCHANGE_DATE)) return true;
            if (EXCHANGE_RATE.equals(c) || c.contains("." + EXCHANGE_RATE)) return true;
            if (EXCHANGE_RATE_SOURCE.equals(c) || c.contains("." + EXCHANGE_RATE_SOURCE)) return true;
        }
        return false;
    }
}
