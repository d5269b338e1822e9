package com.brarorex.app.db.commodity;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractSelection;

/**
 * Builds a WHERE clause and its arguments for the commodity table. Each filter method returns this
 * for chaining.
 */
public class CommoditySelection extends AbstractSelection {
    @Override
    public Uri uri() {
        return CommodityColumns.CONTENT_URI;
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection A list of which columns to return. Passing null will return all columns, which is inefficient.
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     * @return A <code>CommodityCursor</code> object, which is positioned before the first entry, or null.
     * @see CommodityCursor
     */
    public CommodityCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        Cursor cursor = contentResolver.query(uri(), projection, sel(), args(), sortOrder);
        // ContentResolver.query may return null, for example when the provider cannot be reached.
        // That null is passed on rather than wrapped.
        if (cursor == null) return null;
        return new CommodityCursor(cursor);
    }
    
    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection A list of which columns to return. Passing null will return all columns, which is inefficient.
     * @return A <code>CommodityCursor</code> object, which is positioned before the first entry, or null.
     * @see CommodityCursor
     */
    public CommodityCursor query(ContentResolver contentResolver, String[] projection) {
        // A null sort order leaves the ordering to the provider.
        return query(contentResolver, projection, null);
    }


    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @return A <code>CommodityCursor</code> object, which is positioned before the first entry, or null.
     * @see CommodityCursor
     */
    public CommodityCursor query(ContentResolver contentResolver) {
        // A null projection asks for all columns, and a null sort order leaves ordering to the
        // provider.
        return query(contentResolver, null, null);
    }

    public CommoditySelection id(long... values) {
        // Only the id filter is table-qualified, as "commodity._id". The other filters use bare
        // column names. Primitive longs are boxed by toObjectArray for the base class.
        addEquals("commodity." + CommodityColumns._ID, toObjectArray(values));
        return this;
    }

    public CommoditySelection commodity(String... value) {
        addEquals(CommodityColumns.COMMODITY, value);
        return this;
    }

    public CommoditySelection commodityNot(String... value) {
        addNotEquals(CommodityColumns.COMMODITY, value);
        return this;
    }

    public CommoditySelection commodityLike(String... value) {
        addLike(CommodityColumns.COMMODITY, value);
        return this;
    }

    /**
     * Boxed values let null be passed. The range filters below take a primitive long and cannot.
     */
    public CommoditySelection category(Long... value) {
        addEquals(CommodityColumns.CATEGORY, value);
        return this;
    }

    public CommoditySelection categoryNot(Long... value) {
        addNotEquals(CommodityColumns.CATEGORY, value);
        return this;
    }

    /**
     * Gt is strict. GtEq includes the value itself, and the same holds for Lt and LtEq.
     */
    public CommoditySelection categoryGt(long value) {
        addGreaterThan(CommodityColumns.CATEGORY, value);
        return this;
    }

    public CommoditySelection categoryGtEq(long value) {
        addGreaterThanOrEquals(CommodityColumns.CATEGORY, value);
        return this;
    }

    public CommoditySelection categoryLt(long value) {
        addLessThan(CommodityColumns.CATEGORY, value);
        return this;
    }

    public CommoditySelection categoryLtEq(long value) {
        addLessThanOrEquals(CommodityColumns.CATEGORY, value);
        return this;
    }

}
