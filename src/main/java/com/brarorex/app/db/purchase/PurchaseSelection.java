/*
 * Builds filter conditions on the purchase table through chained calls, each handing a column name
 * and values to the inherited add helpers, then runs the query through a ContentResolver. query
 * reads sel() and args() when it is called, so every filter must be added first. The result is
 * wrapped in a PurchaseCursor for typed column reads. Filter methods return this so calls chain,
 * e.g. new PurchaseSelection().sku("a").consumed(false).query(resolver).
 */
package com.brarorex.app.db.purchase;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.brarorex.app.db.base.AbstractSelection;

import java.util.Date;

/**
 * Selection for the {@code purchase} table.
 */
public class PurchaseSelection extends AbstractSelection {
    @Override
    public Uri uri() {
        return PurchaseColumns.CONTENT_URI;
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection      A list of which columns to return. Passing null will return all columns, which is
     *                        inefficient.
     * @param sortOrder       How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY
     *                        itself). Passing null will use the default sort order, which may be unordered.
     * @return A {@code PurchaseCursor} object, which is positioned before the first entry, or null.
     */
    public PurchaseCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        // The URI, selection text and arguments all come from this object; projection and
        // sortOrder pass through unchanged, with null meaning all columns and the provider's
        // default order.
        Cursor cursor = contentResolver.query(uri(), projection, sel(), args(), sortOrder);
        // ContentResolver.query may return null; it is passed back unwrapped, so callers must
        // check it before reading rows.
        if (cursor == null) return null;
        return new PurchaseCursor(cursor);
    }

    /**
     * Equivalent of calling {@code query(contentResolver, projection, null)}.
     */
    public PurchaseCursor query(ContentResolver contentResolver, String[] projection) {
        return query(contentResolver, projection, null);
    }

    /**
     * Equivalent of calling {@code query(contentResolver, null, null)}.
     */
    public PurchaseCursor query(ContentResolver contentResolver) {
        return query(contentResolver, null, null);
    }


    /**
     * A long varargs parameter arrives as a long[], which is not an Object[], so toObjectArray
     * converts it before addEquals. The column is written as "purchase._id" while the other
     * filters use bare names.
     */
    public PurchaseSelection id(long... value) {
        addEquals("purchase." + PurchaseColumns._ID, toObjectArray(value));
        return this;
    }


    public PurchaseSelection purchaseDate(Date... value) {
        addEquals(PurchaseColumns.PURCHASE_DATE, value);
        return this;
    }

    public PurchaseSelection purchaseDateNot(Date... value) {
        addNotEquals(PurchaseColumns.PURCHASE_DATE, value);
        return this;
    }

    /**
     * Same column as the Date overload, for callers holding raw values; PurchaseContentValues
     * stores dates as Date.getTime() milliseconds, so these values should use that unit to match.
     */
    public PurchaseSelection purchaseDate(Long... value) {
        addEquals(PurchaseColumns.PURCHASE_DATE, value);
        return this;
    }

    /**
     * Strictly later than value; purchaseDateAfterEq also admits an equal date, and the Before
     * pair mirrors this with less-than comparisons.
     */
    public PurchaseSelection purchaseDateAfter(Date value) {
        addGreaterThan(PurchaseColumns.PURCHASE_DATE, value);
        return this;
    }

    public PurchaseSelection purchaseDateAfterEq(Date value) {
        addGreaterThanOrEquals(PurchaseColumns.PURCHASE_DATE, value);
        return this;
    }

    public PurchaseSelection purchaseDateBefore(Date value) {
        addLessThan(PurchaseColumns.PURCHASE_DATE, value);
        return this;
    }

    public PurchaseSelection purchaseDateBeforeEq(Date value) {
        addLessThanOrEquals(PurchaseColumns.PURCHASE_DATE, value);
        return this;
    }

    public PurchaseSelection payload(String... value) {
        addEquals(PurchaseColumns.PAYLOAD, value);
        return this;
    }

    public PurchaseSelection payloadNot(String... value) {
        addNotEquals(PurchaseColumns.PAYLOAD, value);
        return this;
    }

    public PurchaseSelection payloadLike(String... value) {
        addLike(PurchaseColumns.PAYLOAD, value);
        return this;
    }

    public PurchaseSelection sku(String... value) {
        addEquals(PurchaseColumns.SKU, value);
        return this;
    }

    public PurchaseSelection skuNot(String... value) {
        addNotEquals(PurchaseColumns.SKU, value);
        return this;
    }

    public PurchaseSelection skuLike(String... value) {
        addLike(PurchaseColumns.SKU, value);
        return this;
    }

    public PurchaseSelection gpSignature(String... value) {
        addEquals(PurchaseColumns.GP_SIGNATURE, value);
        return this;
    }

    public PurchaseSelection gpSignatureNot(String... value) {
        addNotEquals(PurchaseColumns.GP_SIGNATURE, value);
        return this;
    }

    public PurchaseSelection gpSignatureLike(String... value) {
        addLike(PurchaseColumns.GP_SIGNATURE, value);
        return this;
    }

    public PurchaseSelection orderId(String... value) {
        addEquals(PurchaseColumns.ORDER_ID, value);
        return this;
    }

    public PurchaseSelection orderIdNot(String... value) {
        addNotEquals(PurchaseColumns.ORDER_ID, value);
        return this;
    }

    public PurchaseSelection orderIdLike(String... value) {
        addLike(PurchaseColumns.ORDER_ID, value);
        return this;
    }


    /**
     * Takes one Boolean rather than varargs, and toObjectArray wraps it into the array that
     * addEquals expects; consumed below works the same way.
     */
    public PurchaseSelection preconsumed(Boolean value) {
        addEquals(PurchaseColumns.PRECONSUMED, toObjectArray(value));
        return this;
    }

    public PurchaseSelection consumed(Boolean value) {
        addEquals(PurchaseColumns.CONSUMED, toObjectArray(value));
        return this;
    }

    public PurchaseSelection balance(Integer... value) {
        addEquals(PurchaseColumns.BALANCE, value);
        return this;
    }

    public PurchaseSelection balanceNot(Integer... value) {
        addNotEquals(PurchaseColumns.BALANCE, value);
        return this;
    }

    /**
     * Takes a primitive int, so a null bound cannot be passed; Gt, GtEq, Lt and LtEq map to strict
     * and inclusive greater-than and less-than comparisons on balance.
     */
    public PurchaseSelection balanceGt(int value) {
        addGreaterThan(PurchaseColumns.BALANCE, value);
        return this;
    }

    public PurchaseSelection balanceGtEq(int value) {
        addGreaterThanOrEquals(PurchaseColumns.BALANCE, value);
        return this;
    }

    public PurchaseSelection balanceLt(int value) {
        addLessThan(PurchaseColumns.BALANCE, value);
        return this;
    }

    public PurchaseSelection balanceLtEq(int value) {
        addLessThanOrEquals(PurchaseColumns.BALANCE, value);
        return this;
    }

}
