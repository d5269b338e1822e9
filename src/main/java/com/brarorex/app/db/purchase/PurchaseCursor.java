package com.brarorex.app.db.purchase;

import android.database.Cursor;

import com.brarorex.app.db.base.AbstractCursor;

import java.util.Date;

/**
 * Cursor wrapper for the {@code purchase} table.
 */
public class PurchaseCursor extends AbstractCursor 
{
	public PurchaseCursor(Cursor cursor) 
	{
		super(cursor);
	}

	/**
	 * Purchase Date
	 *
	 * Can be {@code null}.
	 */
	public Date getPurchaseDate() {
		// Counterpart of putPurchaseDate, which stores epoch milliseconds.
		return getDate(PurchaseColumns.PURCHASE_DATE);
	}

	/**
	 * Payload
	 *
	 * Can be {@code null}.
	 */
	public String getPayload() {
		// Looked up by column name, so PAYLOAD must be in the query's projection; the same holds
		// for every getter here.
		String res = getString(getCachedColumnIndexOrThrow(PurchaseColumns.PAYLOAD));
		return res;
	}

	/**
	 * SKU
	 *
	 * Can be {@code null}.
	 */
	public String getSku() {
		String res = getString(getCachedColumnIndexOrThrow(PurchaseColumns.SKU));
		return res;
	}

	/**
	 * Google Play Signature
	 *
	 * Can be {@code null}.
	 */
	public String getGpSignature() {
		String res = getString(getCachedColumnIndexOrThrow(PurchaseColumns.GP_SIGNATURE));
		return res;
	}

	/**
	 * Order ID
	 *
	 * Can be {@code null}.
	 */
	public String getOrderId() {
		String res = getString(getCachedColumnIndexOrThrow(PurchaseColumns.ORDER_ID));
		return res;
	}

	/**
	 * Consumption is requested
	 *
	 * Can be {@code null}.
	 */
	public Boolean getPreconsumed() {
		return getBoolean(PurchaseColumns.PRECONSUMED);
	}

	/**
	 * Consumed/Processed
	 *
	 * Can be {@code null}.
	 */
	public Boolean getConsumed() {
		return getBoolean(PurchaseColumns.CONSUMED);
	}

	/**
	 * Remaining currency balance
	 *
	 * Can be {@code null}.
	 */
	public Integer getBalance() {
		// Null for a NULL column, so callers must check before unboxing to int.
		Integer res = getIntegerOrNull(PurchaseColumns.BALANCE);
		return res;
	}
}
