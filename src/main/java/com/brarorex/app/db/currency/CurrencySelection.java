package com.brarorex.app.db.currency;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractSelection;

/**
 * Builds a WHERE clause and its arguments for the currency table. Each filter method returns this
 * for chaining.
 */
public class CurrencySelection extends AbstractSelection {
    @Override
    public Uri uri() {
        return CurrencyColumns.CONTENT_URI;
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection A list of which columns to return. Passing null will return all columns, which is inefficient.
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     * @return A <code>CurrencyCursor</code> object, which is positioned before the first entry, or null.
     * @see CurrencyCursor
     */
    public CurrencyCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        Cursor cursor = contentResolver.query(uri(), projection, sel(), args(), sortOrder);
        // ContentResolver.query may return null. That null is passed on rather than wrapped.
        if (cursor == null) return null;
        return new CurrencyCursor(cursor);
    }
    
    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection A list of which columns to return. Passing null will return all columns, which is inefficient.
     * @return A <code>CurrencyCursor</code> object, which is positioned before the first entry, or null.
     * @see CurrencyCursor
     */
    public CurrencyCursor query(ContentResolver contentResolver, String[] projection) {
        // A null sort order leaves the ordering to the provider.
        return query(contentResolver, projection, null);
    }


    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @return A <code>CurrencyCursor</code> object, which is positioned before the first entry, or null.
     * @see CurrencyCursor
     */
    public CurrencyCursor query(ContentResolver contentResolver) {
        // A null projection asks for all columns, and a null sort order leaves ordering to the
        // provider.
        return query(contentResolver, null, null);
    }

    public CurrencySelection id(long... values) {
        // Only the id filter is table-qualified, as "currency._id". Primitive longs are boxed by
        // toObjectArray for the base class.
        addEquals("currency." + CurrencyColumns._ID, toObjectArray(values));
        return this;
    }

    public CurrencySelection currencyCode3(String... value) {
        addEquals(CurrencyColumns.CURRENCY_CODE3, value);
        return this;
    }

    public CurrencySelection currencyCode3Not(String... value) {
        addNotEquals(CurrencyColumns.CURRENCY_CODE3, value);
        return this;
    }

    public CurrencySelection currencyCode3Like(String... value) {
        addLike(CurrencyColumns.CURRENCY_CODE3, value);
        return this;
    }

    public CurrencySelection currencyDescr(String... value) {
        addEquals(CurrencyColumns.CURRENCY_DESCR, value);
        return this;
    }

    public CurrencySelection currencyDescrNot(String... value) {
        addNotEquals(CurrencyColumns.CURRENCY_DESCR, value);
        return this;
    }

    public CurrencySelection currencyDescrLike(String... value) {
        addLike(CurrencyColumns.CURRENCY_DESCR, value);
        return this;
    }

    /**
     * Takes a single Boolean, not varargs, so each call matches one value.
     */
    public CurrencySelection enabled(Boolean value) {
        addEquals(CurrencyColumns.ENABLED, toObjectArray(value));
        return this;
    }

    /**
     * Takes a single Boolean, not varargs, so each call matches one value.
     */
    public CurrencySelection preset(Boolean value) {
        addEquals(CurrencyColumns.PRESET, toObjectArray(value));
        return this;
    }

}
