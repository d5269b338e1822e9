package com.brarorex.app.db.receipt;

import android.database.Cursor;

import com.brarorex.app.db.base.AbstractCursor;

import java.util.Date;

/**
 * Cursor wrapper for the {@code receipt} table.
 */
public class ReceiptCursor extends AbstractCursor 
{
	public ReceiptCursor(Cursor cursor) 
	{
		super(cursor);
	}

	/**
	 * Receipt GUID
	 */
	public byte[] getReceiptGuid() {
		// Looked up by name, so RECEIPT_GUID must be in the projection; returns the raw blob
		// bytes.
		byte[] res = getBlob(getCachedColumnIndexOrThrow(ReceiptColumns.RECEIPT_GUID));
		return res;
	}

	/**
	 * Second receipt GUID
	 */
	public byte[] getReceiptGuid2() {
		byte[] res = getBlob(getCachedColumnIndexOrThrow(ReceiptColumns.RECEIPT_GUID2));
		return res;
	}

	/**
	 * Receipt Date
	 */
	public Date getReceiptDate() {
		// Counterpart of putReceiptDate, which stores epoch milliseconds.
		return getDate(ReceiptColumns.RECEIPT_DATE);
	}

	/**
	 * Seller/Organisation
	 *
	 * Can be {@code null}.
	 */
	public String getSeller() {
		String res = getString(getCachedColumnIndexOrThrow(ReceiptColumns.SELLER));
		return res;
	}

	/**
	 * Path to image file
	 *
	 * Can be {@code null}.
	 */
	public String getImageFileName() {
		String res = getString(getCachedColumnIndexOrThrow(ReceiptColumns.IMAGE_FILE_NAME));
		return res;
	}

	/**
	 * Receipt default currency
	 */
	public Long getReceiptCurrency() {
		// Null for a NULL column, so callers must check before unboxing to long.
		Long res = getLongOrNull(ReceiptColumns.RECEIPT_CURRENCY);
		return res;
	}

	/**
	 * Receipt is locked
	 */
	public Boolean getLocked() {
		return getBoolean(ReceiptColumns.LOCKED);
	}
}
