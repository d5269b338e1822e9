package com.brarorex.app.db.currencyrate;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractSelection;

import java.util.Date;

/**
 * Rates of currency exchange.
 */
public class CurrencyRateSelection extends AbstractSelection<CurrencyRateSelection> {
    @Override
    public Uri uri() {
        return CurrencyRateColumns.CONTENT_URI;
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection A list of which columns to return. Passing null will return all columns, which is inefficient.
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     * @return A <code>CurrencyRateCursor</code> object, which is positioned before the first entry, or null.
     * @see CurrencyRateCursor
     */
    public CurrencyRateCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        Cursor cursor = contentResolver.query(uri(), projection, sel(), args(), sortOrder);
        // ContentResolver.query may return null. That null is passed on rather than wrapped.
        if (cursor == null) return null;
        return new CurrencyRateCursor(cursor);
    }
    
    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection A list of which columns to return. Passing null will return all columns, which is inefficient.
     * @return A <code>CurrencyRateCursor</code> object, which is positioned before the first entry, or null.
     * @see CurrencyRateCursor
     */
    public CurrencyRateCursor query(ContentResolver contentResolver, String[] projection) {
        // A null sort order leaves the ordering to the provider.
        return query(contentResolver, projection, null);
    }


    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @return A <code>CurrencyRateCursor</code> object, which is positioned before the first entry, or null.
     * @see CurrencyRateCursor
     */
    public CurrencyRateCursor query(ContentResolver contentResolver, String column) {
        return query(contentResolver, new String[] { column }, null);
    }

    public CurrencyRateCursor query(ContentResolver contentResolver) {
        // A null projection asks for all columns, and a null sort order leaves ordering to the
        // provider.
        return query(contentResolver, null, null);
    }

    public CurrencyRateSelection id(long... values) {
        // Only the id filter is table-qualified, as "currency_rate._id". The other filters here
        // use bare column names.
        addEquals("currency_rate." + CurrencyRateColumns._ID, toObjectArray(values));
        return this;
    }

    public CurrencyRateSelection currencyValued(long... value) {
        // Primitive longs are boxed by toObjectArray before reaching the base class.
        addEquals(CurrencyRateColumns.CURRENCY_VALUED, toObjectArray(value));
        return this;
    }

    public CurrencyRateSelection currencyValuedNot(long... value) {
        addNotEquals(CurrencyRateColumns.CURRENCY_VALUED, toObjectArray(value));
        return this;
    }

    /**
     * Gt is strict. GtEq includes the value itself, and the same holds for Lt and LtEq.
     */
    public CurrencyRateSelection currencyValuedGt(long value) {
        addGreaterThan(CurrencyRateColumns.CURRENCY_VALUED, value);
        return this;
    }

    public CurrencyRateSelection currencyValuedGtEq(long value) {
        addGreaterThanOrEquals(CurrencyRateColumns.CURRENCY_VALUED, value);
        return this;
    }

    public CurrencyRateSelection currencyValuedLt(long value) {
        addLessThan(CurrencyRateColumns.CURRENCY_VALUED, value);
        return this;
    }

    public CurrencyRateSelection currencyValuedLtEq(long value) {
        addLessThanOrEquals(CurrencyRateColumns.CURRENCY_VALUED, value);
        return this;
    }

    public CurrencyRateSelection currencyMeasure(long... value) {
        addEquals(CurrencyRateColumns.CURRENCY_MEASURE, toObjectArray(value));
        return this;
    }

    public CurrencyRateSelection currencyMeasureNot(long... value) {
        addNotEquals(CurrencyRateColumns.CURRENCY_MEASURE, toObjectArray(value));
        return this;
    }

    public CurrencyRateSelection currencyMeasureGt(long value) {
        addGreaterThan(CurrencyRateColumns.CURRENCY_MEASURE, value);
        return this;
    }

    public CurrencyRateSelection currencyMeasureGtEq(long value) {
        addGreaterThanOrEquals(CurrencyRateColumns.CURRENCY_MEASURE, value);
        return this;
    }

    public CurrencyRateSelection currencyMeasureLt(long value) {
        addLessThan(CurrencyRateColumns.CURRENCY_MEASURE, value);
        return this;
    }

    public CurrencyRateSelection currencyMeasureLtEq(long value) {
        addLessThanOrEquals(CurrencyRateColumns.CURRENCY_MEASURE, value);
        return this;
    }

    /**
     * Dates go to the base class as Date objects, while the column holds epoch milliseconds.
     */
    public CurrencyRateSelection exchangeDate(Date... value) {
        addEquals(CurrencyRateColumns.EXCHANGE_DATE, value);
        return this;
    }

    public CurrencyRateSelection exchangeDateNot(Date... value) {
        addNotEquals(CurrencyRateColumns.EXCHANGE_DATE, value);
        return this;
    }

    /**
     * Values must be epoch milliseconds to match rows stored from a Date. For example, 1000
     * matches a Date one second after the epoch.
     */
    public CurrencyRateSelection exchangeDate(long... value) {
        addEquals(CurrencyRateColumns.EXCHANGE_DATE, toObjectArray(value));
        return this;
    }

    /**
     * After is strict (greater than). AfterEq includes the given instant.
     */
    public CurrencyRateSelection exchangeDateAfter(Date value) {
        addGreaterThan(CurrencyRateColumns.EXCHANGE_DATE, value);
        return this;
    }

    public CurrencyRateSelection exchangeDateAfterEq(Date value) {
        addGreaterThanOrEquals(CurrencyRateColumns.EXCHANGE_DATE, value);
        return this;
    }

    /**
     * Before is strict (less than). BeforeEq includes the given instant.
     */
    public CurrencyRateSelection exchangeDateBefore(Date value) {
        addLessThan(CurrencyRateColumns.EXCHANGE_DATE, value);
        return this;
    }

    public CurrencyRateSelection exchangeDateBeforeEq(Date value) {
        addLessThanOrEquals(CurrencyRateColumns.EXCHANGE_DATE, value);
        return this;
    }

    /**
     * Double equality matches only exactly equal stored values. In double arithmetic, 0.1 + 0.2 is
     * not equal to 0.3.
     */
    public CurrencyRateSelection exchangeRate(Double... value) {
        addEquals(CurrencyRateColumns.EXCHANGE_RATE, value);
        return this;
    }

    public CurrencyRateSelection exchangeRateNot(Double... value) {
        addNotEquals(CurrencyRateColumns.EXCHANGE_RATE, value);
        return this;
    }

    /**
     * A primitive double, so no null bound can be passed.
     */
    public CurrencyRateSelection exchangeRateGt(double value) {
        addGreaterThan(CurrencyRateColumns.EXCHANGE_RATE, value);
        return this;
    }

    public CurrencyRateSelection exchangeRateGtEq(double value) {
        addGreaterThanOrEquals(CurrencyRateColumns.EXCHANGE_RATE, value);
        return this;
    }

    public CurrencyRateSelection exchangeRateLt(double value) {
        addLessThan(CurrencyRateColumns.EXCHANGE_RATE, value);
        return this;
    }

    public CurrencyRateSelection exchangeRateLtEq(double value) {
        addLessThanOrEquals(CurrencyRateColumns.EXCHANGE_RATE, value);
        return this;
    }

    /**
     * Boxed Integers accept null, unlike the int range filters below.
     */
    public CurrencyRateSelection exchangeRateSource(Integer... value) {
        addEquals(CurrencyRateColumns.EXCHANGE_RATE_SOURCE, value);
        return this;
    }

    public CurrencyRateSelection exchangeRateSourceNot(Integer... value) {
        addNotEquals(CurrencyRateColumns.EXCHANGE_RATE_SOURCE, value);
        return this;
    }

    public CurrencyRateSelection exchangeRateSourceGt(int value) {
        addGreaterThan(CurrencyRateColumns.EXCHANGE_RATE_SOURCE, value);
        return this;
    }

    public CurrencyRateSelection exchangeRateSourceGtEq(int value) {
        addGreaterThanOrEquals(CurrencyRateColumns.EXCHANGE_RATE_SOURCE, value);
        return this;
    }

    public CurrencyRateSelection exchangeRateSourceLt(int value) {
        addLessThan(CurrencyRateColumns.EXCHANGE_RATE_SOURCE, value);
        return this;
    }

    public CurrencyRateSelection exchangeRateSourceLtEq(int value) {
        addLessThanOrEquals(CurrencyRateColumns.EXCHANGE_RATE_SOURCE, value);
        return this;
    }

}
