/*
 * Keeps a lazily loaded list of known products with their categories, sorted by name, and uses it
 * to classify receipt item names word by word. The product list, the unclassified receipt item
 * names and the autocomplete name array are static caches built on first use. Each create, update
 * or delete goes through the content resolver and then calls reload, so the next getter rebuilds
 * the caches from the database. Matching treats the whole name as one more word, skips words under
 * three characters and compares in upper case. The autocomplete adapter queries the database
 * directly instead of the cache.
 */
package com.brarorex.math;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.R;
import com.brarorex.app.db.DBHelper;
import com.brarorex.app.db.commodity.CommodityContentValues;
import com.brarorex.app.db.commodity.CommodityCursor;
import com.brarorex.app.db.commodity.CommoditySelection;
import com.brarorex.app.db.receipt.ReceiptColumns;
import com.brarorex.app.db.receiptitem.ReceiptItemColumns;
import com.brarorex.app.db.receiptitem.ReceiptItemCursor;
import com.brarorex.app.db.receiptitem.ReceiptItemSelection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class Commodity implements Serializable {
	private static List commodities;
	public String commodityName;
	private transient Category commodityCategory;
	public Long commodityCategoryId;
	public long rowId = -1;
	/**
	 * Stands in memory for a null category column, so loaded commodities never hold a null id; it
	 * is written back to the database as null.
	 */
	public static final long NO_EXACT_CATEGORY_ID = -1;
	private static List commodityWordCandidates;
	private static String[] dictionary;
	// разделитель слов: любые символы, кроме букв, цифр и дефиса
	public static final Pattern receiptItemSplitPattern = Pattern.compile("[^\\p{L}\\d-]+");

	/**
	 * Holds up to the 500 newest receipt item names that deriveCategoryByReceiptItemName leaves
	 * unclassified, kept until reload.
	 */
	public static List getCommodityWordCandidates() {
		if (commodityWordCandidates == null) {
			commodityWordCandidates = new ArrayList();
			loadReceiptItems();
		}
		return commodityWordCandidates;
	}

	public static List getCommodities() {
		if (commodities == null) {
			commodities = new ArrayList();
			loadCommodities();
		}
		return commodities;
	}

	public static void reload() {
		commodities = null;
		commodityWordCandidates = null;
		dictionary = null;
	}

	private static void loadReceiptItems() {
		ReceiptItemCursor recieptItemsCU = new ReceiptItemSelection().query(BraroRexApp.mContext.getContentResolver(), null,
				ReceiptItemColumns._ID + " desc limit 500");
		try {
		while (recieptItemsCU.moveToNext()) {
			String receiptItemName = recieptItemsCU.getString(recieptItemsCU.getColumnIndex("item_name"));
			// Names that resolve to one category are skipped, while unmatched and ambiguous ones
			// are kept. This call also loads the commodity list if it is not cached yet.
			if (receiptItemName != null && !receiptItemName.trim().isEmpty() && deriveCategoryByReceiptItemName(receiptItemName) == null)
				commodityWordCandidates.add(receiptItemName);
		}
		} finally {
			recieptItemsCU.close();
		}
	}

	/**
	 * Определяет категорию по словам позиции чека. Если найденные продукты
	 * относятся к разным категориям, возвращает null.
	 */
	public static Category deriveCategoryByReceiptItemName(String itemName) {
		// itemName must not be null, since it is split below. Example: Milk 3.2% 1L yields the
		// words Milk 3.2% 1L, Milk, 3, 2 and 1L, and only the whole name and Milk are long enough
		// to compare.
		List words = new ArrayList();

		words.add(itemName);
		words.addAll(Arrays.asList(receiptItemSplitPattern.split(itemName)));

		Category category = null;
		for (Object o : words) {
			String word = (String) o;
			if (word.length() < 3)
				continue;

			word = word.toUpperCase();

			for (Object o2 : getCommodities()) {
				Commodity c = (Commodity) o2;
				// Categories are compared by reference, and a match in a different one, from any
				// word, returns null at once. No match at all also ends as null.
				if (c.getCategory() != null && c.commodityName.toUpperCase().equals(word)) {
					if (category == null)
						category = c.getCategory();
					else if (c.getCategory() != category)
						return null; // сущности для слова item найдены и их
							     // больше одной, не совпадают -
							     // неопределенность
				}
			}
		}
		return category;
	}

	/**
	 * Resolves the category from its id on first request and caches it. The field is transient, so
	 * a deserialized commodity resolves it again. Null and -1 ids give null.
	 */
	public Category getCategory() {
		if (commodityCategory != null)
			return commodityCategory;
		else if (commodityCategoryId != null && commodityCategoryId != NO_EXACT_CATEGORY_ID)
			commodityCategory = Category.getCategoryById(commodityCategoryId);
		return commodityCategory;
	}

	public void setCategoryId(Long categoryId) {
		// Two nulls, or equal Long values held in different objects, count as unchanged. Any real
		// change drops the cached category, so getCategory looks up the new id.
		if (categoryId != commodityCategoryId && (categoryId == null || !categoryId.equals(commodityCategoryId))) {
			commodityCategoryId = categoryId;
			commodityCategory = null;
		}
	}

	/**
	 * Returns the first categorized commodity whose name equals a word, trying the whole name
	 * first. Unlike deriveCategoryByReceiptItemName, it ignores matches that disagree.
	 */
	public static Commodity deriveCategorizedProductByReceiptItemName(String itemName) {
		if (itemName == null)
			return null;

		List words = new ArrayList();
		words.add(itemName);
		words.addAll(Arrays.asList(receiptItemSplitPattern.split(itemName)));

		for (Object o : words) {
			String word = (String) o;
			if (word.length() < 3)
				continue;

			word = word.toUpperCase();

			for (Object o2 : getCommodities()) {
				Commodity c = (Commodity) o2;
				if (c.getCategory() != null && c.commodityName.toUpperCase().equals(word)) {
					return c;
				}
			}
		}
		return null;
	}

	private static void loadCommodities() {
		CommodityCursor commoditiesCU = new CommoditySelection().query(BraroRexApp.mContext.getContentResolver());
		try {
		while (commoditiesCU.moveToNext()) {
			Commodity commodity = new Commodity();
			commodity.rowId = commoditiesCU.getId();
			commodity.commodityName = commoditiesCU.getCommodity();
			commodity.commodityCategoryId = commoditiesCU.getCategory();
			if (commodity.commodityCategoryId == null)
				commodity.commodityCategoryId = NO_EXACT_CATEGORY_ID;
			commodities.add(commodity);
		}
		} finally {
			commoditiesCU.close();
		}
		Collections.sort(commodities, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				Commodity t1 = (Commodity) lhs;
				Commodity t2 = (Commodity) rhs;
				return t1.commodityName.compareToIgnoreCase(t2.commodityName);
			}
		});
	}

	public static Commodity findCommodity(String commodityName) {
		for (Object o : getCommodities()) {
			Commodity commodity = (Commodity) o;
			if (commodity.commodityName.toUpperCase().equals(commodityName.toUpperCase()))
				return commodity;
		}
		return null;
	}

	/**
	 * The lookup is keyed on the original name. Found with a non-null new id: the row at
	 * updatedCom.rowId is updated, so updatedCom must carry the stored rowId. Not found with a
	 * non-null id: a new row is inserted. Found with a null id: the row at origCom.rowId is
	 * deleted. Not found with a null id: nothing happens.
	 */
	public static void saveCommodityChanges(Commodity origCom, Commodity updatedCom) {
		Commodity dbCom = findCommodity(origCom.commodityName);
		if (dbCom == null && updatedCom.commodityCategoryId != null)
			createCommodity(updatedCom);
		else if (dbCom != null && updatedCom.commodityCategoryId != null)
			updatedCom.saveChangesToDB();
		else if (dbCom != null && updatedCom.commodityCategoryId == null)
			deleteCommodity(origCom);
	}

	private static void deleteCommodity(Commodity commodity) {
		CommoditySelection cs = new CommoditySelection();
		cs.id(commodity.rowId);
		cs.delete(BraroRexApp.mContext.getContentResolver());
		reload();
	}

	/**
	 * A blank name writes nothing. reload replaces the cached list, so Commodity objects fetched
	 * earlier are not in the new one.
	 */
	private void saveChangesToDB() {
		if (commodityName != null && !commodityName.trim().isEmpty()) {
			CommodityContentValues commodityCV = new CommodityContentValues();
			commodityCV.putCommodity(commodityName);
			commodityCV.putCategory(commodityCategoryId == NO_EXACT_CATEGORY_ID ? null : commodityCategoryId);
			commodityCV.update(BraroRexApp.mContext.getContentResolver(), new CommoditySelection().id(rowId));
			reload();
		}
	}

	private static void createCommodity(Commodity commodity) {
		if (commodity.commodityName != null && !commodity.commodityName.trim().isEmpty()) {
			CommodityContentValues commodityCV = new CommodityContentValues();
			commodityCV.putCommodity(commodity.commodityName);
			commodityCV.putCategory(commodity.commodityCategoryId == NO_EXACT_CATEGORY_ID ? null : commodity.commodityCategoryId);
			commodityCV.insert(BraroRexApp.mContext.getContentResolver());
			reload();
		}
	}

	/**
	 * Example: (White bread 400g, BREAD) is true through the word bread. A product name under
	 * three characters never matches, because the equal words are skipped.
	 */
	public static boolean isItemContainingProduct(String itemName, String productName) {
		if (itemName == null || itemName.trim().isEmpty() || productName == null || productName.trim().isEmpty())
			return false;
		List words = new ArrayList();
		words.add(itemName);
		words.addAll(Arrays.asList(receiptItemSplitPattern.split(itemName)));
		for (Object o : words) {
			String word = (String) o;
			if (word.length() < 3)
				continue;
			if (!productName.toUpperCase().equals(word.toUpperCase()))
				continue;
			return true;
		}
		return false;
	}

	// ////////////// AutoCompleterCommodity -------------------
	public static String[] getDictionary() {
		if (dictionary == null) {
			dictionary = new String[Commodity.getCommodities().size()];
			for (int i = 0; i < dictionary.length; i++)
				dictionary[i] = ((Commodity) Commodity.getCommodities().get(i)).commodityName;
		}
		return dictionary;
	}

	public static ArrayAdapter createAutoCompleteAdapter(Context context) {
		return new ArrayAdapter(context, R.layout.simple_dropdown_item_1line) {
			Filter filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					clear();
					if (results.count > 0)
						addAll((List) results.values);
				}

				@Override
				protected FilterResults performFiltering(CharSequence filterString) {
					FilterResults fResults = new FilterResults();
					fResults.count = 0;
					// With fewer than two non-blank characters no query runs and values stays
					// null. publishResults reads values only when count is positive.
					if (filterString == null || filterString.toString().trim().length() < 2)
						return fResults;

					filterString = filterString.toString().trim().toUpperCase();

					// Candidates are all commodity names plus the names from the 250 newest
					// receipt items whose receipt has no image file. UNION drops duplicates.
					String templ = "SELECT * FROM (SELECT commodity AS N  FROM commodity UNION "
							+ " SELECT * FROM (SELECT item_name AS N  FROM receipt_item"
							+ " AS i JOIN receipt AS r " + " ON r." + ReceiptColumns._ID + "=i."
							+ "receipt_id WHERE r.image_file_name"
							+ " IS NULL ORDER BY i." + ReceiptItemColumns._ID + " DESC LIMIT "
							+ "250)) WHERE upper(N) LIKE ?";
					String[] sepchars = { "'", "\"", ",", ".", ":", "-", " " }; // TODO добавить другие
											     // разделители.
					String[] sel_args = new String[sepchars.length + 1];
					// A candidate matches when it starts with the input or has the input right
					// after a separator. For MIL the first pattern is MIL% and the last is % MIL%,
					// so Fresh milk matches and Semimilk does not.
					sel_args[0] = filterString + "%";
					for (int i = 0; i < sepchars.length; i++) {
						templ += " OR upper(N) LIKE ?";
						sel_args[i + 1] = ("%" + sepchars[i] + filterString + "%");
					}
					templ += " ORDER BY upper(N)";

					List filteredRes = new ArrayList();
					fResults.values = filteredRes;
					Cursor cu = DBHelper.getInstance(BraroRexApp.mContext).getReadableDatabase().rawQuery(templ, sel_args);
					try {
						while (cu.moveToNext())
							filteredRes.add(cu.getString(0));
					} finally {
						cu.close();
					}
					fResults.count = filteredRes.size();
					return fResults;
				}
			};

			@Override
			public Filter getFilter() {
				return filter;
			}
		};
	}
}
