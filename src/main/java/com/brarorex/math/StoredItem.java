/*
 * Reads every saved receipt item together with its receipt date and category name, filters the
 * rows by product in Java, and returns them as StoredItems in the query's order.
 */
package com.brarorex.math;

import android.database.Cursor;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.ReceiptInfo;
import com.brarorex.app.Util;
import com.brarorex.app.db.DBHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A saved receipt item with its receipt's date and category name.
 */
public class StoredItem extends ReceiptInfo.Item {
	public Date date;

	/**
	 * Saved items whose name holds the product (every item for null), oldest receipt first.
	 */
	public static List<StoredItem> getItemsWithProduct(String productName) {
		List<StoredItem> items = new ArrayList<StoredItem>();
		// The LEFT JOIN keeps items that have no category, leaving categoryName null. Ordering by
		// I._id as well keeps items on the same date in _id order.
		Cursor cursor = DBHelper.getInstance(BraroRexApp.mContext).getReadableDatabase().rawQuery(
				"SELECT item_name, item_cost, item_price, category_name, receipt_date FROM receipt_item AS I"
				+ " JOIN receipt AS R ON R._id=I.receipt_id LEFT JOIN category AS C ON C._id=I.category"
				+ " ORDER BY receipt_date, I._id", null);
		try {
			while (cursor.moveToNext()) {
				// The product test runs on each row after it is fetched, so the whole joined table
				// is scanned even when few rows match.
				if (productName != null && !Commodity.isItemContainingProduct(cursor.getString(0), productName))
					continue;
				StoredItem item = new StoredItem();
				item.mItemName = cursor.getString(0);
				// A null cost or price is never passed to the setters and stays unset.
				if (!cursor.isNull(1)) item.setCostToPay(cursor.getString(1));
				if (!cursor.isNull(2)) item.setPrice(cursor.getString(2));
				item.categoryName = cursor.getString(3);
				item.date = Util.convertSQLiteDateToJava(cursor.getLong(4));
				items.add(item);
			}
		} finally {
			cursor.close();
		}
		return items;
	}
}
