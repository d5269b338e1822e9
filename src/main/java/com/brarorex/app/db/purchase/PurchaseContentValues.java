package com.brarorex.app.db.purchase;

import android.content.ContentResolver;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractContentValues;

import java.util.Date;

/**
 * Collects column values for the purchase table; each put returns this so calls can be chained.
 */
public class PurchaseContentValues extends AbstractContentValues {
    @Override
    public Uri uri() {
        return PurchaseColumns.CONTENT_URI;
    }


    /**
     * Update row(s) using the values stored by this object and the given selection.
     *
     * @param contentResolver The content resolver to use.
     * @param where The selection to use (can be null).
     */
    public int update(ContentResolver contentResolver, PurchaseSelection where) {
        // A null where passes null selection and args, which for a content resolver means every
        // row; returns the number of rows updated.
        return contentResolver.update(uri(), values(), where == null ? null : where.sel(), where != null ? where.args() : null);
    }

    /**
     * Purchase Date
     *
     * Can be {@code null}.
     */
    public PurchaseContentValues putPurchaseDate(Date value) {
        // Stored as epoch milliseconds, e.g. a Date one second after the epoch stores 1000; a null
        // Date stores NULL.
        mContentValues.put(PurchaseColumns.PURCHASE_DATE, value == null ? null : value.getTime());
        return this;
    }

    /**
     * Use this to clear the date: a bare null literal would be ambiguous between the Date and Long
     * overloads and does not compile.
     */
    public PurchaseContentValues putPurchaseDateNull() {
        mContentValues.putNull(PurchaseColumns.PURCHASE_DATE);
        return this;
    }

    /**
     * Purchase Date
     *
     * Can be {@code null}.
     */
    public PurchaseContentValues putPurchaseDate(Long value) {
        // Must be epoch milliseconds to match what the Date overload stores.
        mContentValues.put(PurchaseColumns.PURCHASE_DATE, value);
        return this;
    }

    /**
     * Payload
     *
     * Can be {@code null}.
     */
    public PurchaseContentValues putPayload(String value) {
        mContentValues.put(PurchaseColumns.PAYLOAD, value);
        return this;
    }

    public PurchaseContentValues putPayloadNull() {
        mContentValues.putNull(PurchaseColumns.PAYLOAD);
        return this;
    }

    /**
     * SKU
     *
     * Can be {@code null}.
     */
    public PurchaseContentValues putSku(String value) {
        mContentValues.put(PurchaseColumns.SKU, value);
        return this;
    }

    public PurchaseContentValues putSkuNull() {
        mContentValues.putNull(PurchaseColumns.SKU);
        return this;
    }

    /**
     * Google Play Signature
     *
     * Can be {@code null}.
     */
    public PurchaseContentValues putGpSignature(String value) {
        mContentValues.put(PurchaseColumns.GP_SIGNATURE, value);
        return this;
    }

    public PurchaseContentValues putGpSignatureNull() {
        mContentValues.putNull(PurchaseColumns.GP_SIGNATURE);
        return this;
    }

    /**
     * Order ID
     *
     * Can be {@code null}.
     */
    public PurchaseContentValues putOrderId(String value) {
        mContentValues.put(PurchaseColumns.ORDER_ID, value);
        return this;
    }

    public PurchaseContentValues putOrderIdNull() {
        mContentValues.putNull(PurchaseColumns.ORDER_ID);
        return this;
    }

    /**
     * Consumption is requested
     *
     * Can be {@code null}.
     */
    public PurchaseContentValues putPreconsumed(Boolean value) {
        mContentValues.put(PurchaseColumns.PRECONSUMED, value);
        return this;
    }

    public PurchaseContentValues putPreconsumedNull() {
        mContentValues.putNull(PurchaseColumns.PRECONSUMED);
        return this;
    }

    /**
     * Consumed/Processed
     *
     * Can be {@code null}.
     */
    public PurchaseContentValues putConsumed(Boolean value) {
        mContentValues.put(PurchaseColumns.CONSUMED, value);
        return this;
    }

    public PurchaseContentValues putConsumedNull() {
        mContentValues.putNull(PurchaseColumns.CONSUMED);
        return this;
    }

    /**
     * Remaining currency balance
     *
     * Can be {@code null}.
     */
    public PurchaseContentValues putBalance(Integer value) {
        // A null Integer stores NULL, which stays distinct from a zero balance.
        mContentValues.put(PurchaseColumns.BALANCE, value);
        return this;
    }

    public PurchaseContentValues putBalanceNull() {
        mContentValues.putNull(PurchaseColumns.BALANCE);
        return this;
    }

}
