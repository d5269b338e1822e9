package com.brarorex.app.db.commodity;

import android.content.ContentResolver;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractContentValues;

/**
 * Builds column values for commodity rows. Each put returns this so calls can be chained.
 */
public class CommodityContentValues extends AbstractContentValues {
    @Override
    public Uri uri() {
        return CommodityColumns.CONTENT_URI;
    }


    /**
     * Update row(s) using the values stored by this object and the given selection.
     *
     * @param contentResolver The content resolver to use.
     * @param where The selection to use (can be null).
     */
    public int update(ContentResolver contentResolver, CommoditySelection where) {
        // A null where sends no selection and no arguments. The result is the count of updated
        // rows reported through ContentResolver.update.
        return contentResolver.update(uri(), values(), where == null ? null : where.sel(), where == null ? null : where.args());
    }

    /**
     * ContentValues stores a null value as SQL NULL, so passing null here acts like
     * putCommodityNull.
     */
    public CommodityContentValues putCommodity(String value) {
        mContentValues.put(CommodityColumns.COMMODITY, value);
        return this;
    }

    public CommodityContentValues putCommodityNull() {
        mContentValues.putNull(CommodityColumns.COMMODITY);
        return this;
    }

    /**
     * Boxed, so null is accepted and stored as NULL.
     */
    public CommodityContentValues putCategory(Long value) {
        mContentValues.put(CommodityColumns.CATEGORY, value);
        return this;
    }

    public CommodityContentValues putCategoryNull() {
        mContentValues.putNull(CommodityColumns.CATEGORY);
        return this;
    }

}
