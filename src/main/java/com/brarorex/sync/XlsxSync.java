/*
 * Moves spending data between the app's database and xlsx workbooks. Export fills a copy of a
 * template with receipt items, categories, markers, seller aliases and a pivot sheet in the main
 * currency, then flags the items as exported. Import has two steps: readFromFile parses the first
 * four sheets into an ImportInfo held in currentImportInfo, matching rows against stored data and
 * recording per-sheet errors and new, changed or deleted flags. importToDB then turns those flags
 * into one ContentProviderOperation batch, with category inserts first so later operations can
 * reference them by index. The static listener hears when each step ends, and sProcessingState
 * shows which step is running.
 */
package com.brarorex.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Pair;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.R;
import com.brarorex.app.Util;
import com.brarorex.app.db.DBHelper;
import com.brarorex.app.db.BraroRexProvider;
import com.brarorex.app.db.category.CategoryColumns;
import com.brarorex.app.db.commodity.CommodityColumns;
import com.brarorex.app.db.deleteditem.DeletedItemColumns;
import com.brarorex.app.db.deleteditem.DeletedItemCursor;
import com.brarorex.app.db.deleteditem.DeletedItemSelection;
import com.brarorex.app.db.receipt.ReceiptColumns;
import com.brarorex.app.db.receipt.ReceiptContentValues;
import com.brarorex.app.db.receiptitem.ReceiptItemColumns;
import com.brarorex.app.db.receiptitem.ReceiptItemContentValues;
import com.brarorex.app.db.selleralias.SellerAliasColumns;
import com.brarorex.app.db.selleralias.SellerAliasCursor;
import com.brarorex.app.db.selleralias.SellerAliasSelection;
import com.brarorex.math.Category;
import com.brarorex.math.Commodity;
import com.brarorex.math.Currency;
import com.brarorex.math.Seller;
import com.incesoft.tools.excel.xlsx.Cell;
import com.incesoft.tools.excel.xlsx.Fill;
import com.incesoft.tools.excel.xlsx.Sheet;
import com.incesoft.tools.excel.xlsx.SimpleXLSXWorkbook;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.acra.ACRA;
import org.apache.commons.lang.StringUtils;
import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * The three entry points exportToFile, readFromFile and importToDB are static synchronized, so
 * they share the class monitor and never run at the same time; the static fields below carry state
 * from readFromFile to importToDB.
 */
public class XlsxSync {
	
	/**
	 * Only one listener is kept, and registering replaces the previous one. Its callbacks run on
	 * whichever thread called readFromFile or importToDB.
	 */
	private static XlsxSync.SyncListener listener;
	
	/**
	 * Export writes all five sheets, but import reads only the first four, so the pivot sheet is
	 * never read back.
	 */
	public static final int EXPORT_SHEET_COUNT = 5;
	/**
	 * readFromFile rejects a workbook with fewer sheets than this before parsing anything.
	 */
	public static final int IMPORT_SHEET_COUNT = 4;

	/**
	 * The order here matches the SHEET_ indexes below, which exportToFile uses both to read
	 * doSheets and to pick the template's sheets.
	 */
	static final String[] sheetNames = new String[] { "Expenditures", "Categories", "Markers", "Sellers", "Pivot Data" };
	public static final int SHEET_EXPENDITURES = 0;
	public static final int SHEET_CATEGORIES = 1;
	public static final int SHEET_COMMODITIES = 2;
	public static final int SHEET_SELLERS = 3;
	public static final int SHEET_PIVOT_DATA = 4;
	
	/**
	 * These codes go into header row 0 and are how import finds each column, so sheet columns may
	 * be reordered. An index here is also the key in ExpenditureImportRecord.values, for example 6
	 * for PRODUCT and 7 for CURRENCY.
	 */
	final static String[] expenditureColumns = { "RECEIPT_ID", "ITEM_ID", "SELLER", "DATE", "CATEGORY", "TAGS", "PRODUCT", "CURRENCY", "PRICE", "AMOUNT", "TO_PAY", "DISCOUNT", "IMAGES" };
	/**
	 * Indexes into expenditureColumns for DATE, CURRENCY and TO_PAY. On import a row with all
	 * three blank counts as a blank row, and a row with only some of them blank is an error.
	 */
	final static int[] expenditureRequiredColumns = new int [] { 3, 7, 10 }; 
	final static String[] commodityColumns = { "COMMODITY", "CATEGORY" };
	final static String[] categoryColumns = { "CATEGORY", "SUBCATEGORY" };
	final static String[] sellerColumns = { "ALIAS", "LABELS" };
	/**
	 * Header codes of the pivot sheet; the sheet is export-only, so nothing parses these back.
	 */
	final static String[] pivotColumns = { "SELLER", "DATE", "CATEGORY", "SUBCATEGORY", "PRODUCT", "CURRENCY", "TO_PAY", "DISCOUNT" };
		
	/**
	 * Fixed UUID that buildExpenditureOperations writes into the RECEIPT_ID value of rows it has
	 * grouped under a receipt it just inserted; a new row carrying it gets no receipt insert of
	 * its own.
	 */
	private static final UUID placeholderGuid = UUID.fromString("11111111-1111-1111-1111-111111111111");
	
	
	public static void registerListener(XlsxSync.SyncListener listener) 
	{
		XlsxSync.listener = listener;
	}
	
	public static void unregisterListener() 
	{
		XlsxSync.listener = null;
	}
	
	
	/**
	 * doSheets needs at least five entries, indexed by the SHEET_ constants. The selected sheets
	 * are filled in the in-memory workbook and committed to a new file only at the end, and the
	 * return value is a file Uri for that file.
	 */
	public static synchronized Uri exportToFile(boolean[] doSheets) {
		// Earlier export files are removed first, so the export directory holds only the newest
		// export.
		Util.cleanExportFiles();
		
		File exportDir = Util.getExportFilesDir();
		if(!exportDir.exists())
			exportDir.mkdirs();
		
		Util.copyData("templates");
		File templFile = new File(BraroRexApp.mContext.getCacheDir() + "/templates", "fp-export-template.xlsx");
		SimpleXLSXWorkbook wb = new SimpleXLSXWorkbook(templFile);
		
		// Each sheet is written only when its flag is set. Writing this first sheet also flags
		// every item as exported in the database, which happens before the workbook is committed
		// below.
		if(doSheets[XlsxSync.SHEET_EXPENDITURES])
			writeExpenditureSheet(wb.getSheet(0));

		if(doSheets[XlsxSync.SHEET_CATEGORIES])
			writeCategorySheet(wb.getSheet(1), wb);

		if(doSheets[XlsxSync.SHEET_COMMODITIES])
			writeCommoditySheet(wb.getSheet(2));

		if(doSheets[XlsxSync.SHEET_SELLERS])
			writeSellerSheet(wb.getSheet(3));

		if(doSheets[XlsxSync.SHEET_PIVOT_DATA])
			writePivotSheet(wb.getSheet(4));
			
		// The name has the form brarorex + yyyyMMdd_HHmmss + .xlsx, with a resolution of one second.
		String filename = String.format("brarorex%s.xlsx", new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
		// Two exports within the same second get the same name, and FileOutputStream then
		// overwrites the earlier file.
		File exportFile = new File(exportDir.getAbsolutePath(), filename);
		
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(exportFile));
			// commit serialises the whole workbook into out. Any failure is printed and rethrown
			// unchecked, so the caller gets no Uri.
			wb.commit(out);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// Errors from close are swallowed so they cannot replace an exception thrown by
			// commit.
			if(out != null)
				try { out.close(); } catch (Exception e) {}
		}
		
		return Uri.fromFile(exportFile);
	}


	/**
	 * Writes one row per live receipt item plus one per deleted_item record, starting at row 2
	 * below the two header rows, then flags all items as exported.
	 */
	private static void writeExpenditureSheet(Sheet sheet)
	{
		// UNION ALL appends deleted_item rows in the same column layout, with product '<DELETED>',
		// currency 'DEL', cost 0 and receipt id 10000000. Within one date they sort after live
		// rows whose receipt id is lower. parseExpenditureSheet recognises these markers when the
		// file comes back.
		String query = "select receipt_guid2, receipt_date, seller, item_guid, category, tags, item_name, receipt_currency, item_price, item_amount, item_cost, item_discount, image_file_name, locked, t1." + ReceiptColumns._ID + ", t2.item_pos "+
				"from receipt t1 "+ 
				" join receipt_item t2 "+
				" on t1." + ReceiptColumns._ID + " = t2.receipt_id "+
				"UNION ALL "+
				" select receipt_guid AS receipt_guid2, receipt_date AS receipt_date, NULL AS seller, item_guid AS item_guid, NULL AS category, NULL AS tags, '<DELETED>' AS item_name, 'DEL' AS receipt_currency, NULL AS item_price, NULL AS item_amount, 0 AS item_cost, NULL AS item_discount, NULL AS image_file_name, NULL AS locked, 10000000 AS " + ReceiptColumns._ID + ", NULL AS item_pos "+
				"from deleted_item order by receipt_date, t1." + ReceiptColumns._ID + ", item_pos";

		SQLiteDatabase db = DBHelper.getInstance(BraroRexApp.mContext).getReadableDatabase();
		Cursor c = db.rawQuery(query, null);
		try {
			
			// Row 0 gets the fixed column codes that import matches and row 1 the localised
			// titles; import skips both rows. The resource array must not be longer than
			// expenditureColumns, or the index goes out of bounds.
			String[] headerTitles = BraroRexApp.mContext.getResources().getStringArray(R.array.xlsx_expenditure_headers);
			for(int i=0; i< headerTitles.length; i++) {
				sheet.modify(0, i, expenditureColumns[i], null, null, null);
				sheet.modify(1, i, headerTitles[i], null, null, null);
			}
			
			int row = 2;
			if(c.moveToFirst()) {
				do {
					// cursorRowToContentValues copies each column by its stored type, so the GUID
					// blobs arrive as byte arrays while numbers can still be read with
					// getAsString.
					ContentValues cv = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(c, cv);
					sheet.modify(row, 0, Util.convertByteArrayToUUID(cv.getAsByteArray("receipt_guid2")).toString(), null, null, null);
					sheet.modify(row, 1, Util.convertByteArrayToUUID(cv.getAsByteArray("item_guid")).toString(), null, null, null);
					sheet.modify(row, 2, cv.getAsString("seller"), null, null, null);
					// The date is converted to an Excel day number and passed in the value
					// argument with a cell kind, so it is written as a number rather than as text.
					sheet.modify(row, 3, null, null, Integer.toString(Util.convertSQLiteDateToExcel(cv.getAsLong("receipt_date"))), new SimpleXLSXWorkbook.FPCellKind(1));
					// A category id that Category.getCategoryById cannot resolve leaves the cell
					// empty instead of failing.
					Long _categoryId = cv.getAsLong("category");
					if(_categoryId != null) {
						Category cat = Category.getCategoryById(_categoryId);
						if(cat != null)
							sheet.modify(row, 4, cat.name, null, null, null);
					}
					sheet.modify(row, 5, cv.getAsString("tags"), null, null, null);
					// For a locked receipt the product is masked. On import, parseExpenditureSheet
					// flags rows carrying this mask as isImportReceiptLocked, so the mask is never
					// stored as a name.
					Integer _locked = cv.getAsInteger("locked");
					if(_locked != null && _locked != 0)
						sheet.modify(row, 6, "<**********>", null, null, null);
					else
						sheet.modify(row, 6, cv.getAsString("item_name"), null, null, null);
					// Deleted rows carry the literal 'DEL'; live rows hold a currency row id,
					// which is mapped to its three-letter code.
					sheet.modify(
							row, 
							7, 
							cv.getAsString("receipt_currency").equals("DEL") ?
									"DEL" :
									Currency.getCurrency(cv.getAsInteger("receipt_currency")).code3, 
							null, null, null);
					// Numeric columns also go through the value argument, and a NULL from the
					// database is passed on as null.
					sheet.modify(row, 8, null, null, cv.getAsString("item_price"), new SimpleXLSXWorkbook.FPCellKind(0));
					sheet.modify(row, 9, null, null, cv.getAsString("item_amount"), new SimpleXLSXWorkbook.FPCellKind(0));
					sheet.modify(row, 10, null, null, cv.getAsString("item_cost"), new SimpleXLSXWorkbook.FPCellKind(0));
					sheet.modify(row, 11, null, null, cv.getAsString("item_discount"), new SimpleXLSXWorkbook.FPCellKind(0));
					sheet.modify(row, 12, cv.getAsString("image_file_name"), null, null, null);
					row++;
				} while(c.moveToNext());
			}
		} finally {
			c.close();
		}
		
		// After the rows are written, every item not yet flagged gets item_exported = 1. The IS
		// NULL branch is needed because in SQL NULL<>'1' is not true, so rows that were never
		// flagged would otherwise be skipped.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		ops.add(
				ContentProviderOperation.newUpdate(BraroRexProvider.notify(ReceiptItemColumns.CONTENT_URI, false)).
				withValue("item_exported",  1).
				withSelection("item_exported<>? OR item_exported IS NULL", new String[] { "1" }).
				build()
				);
		
		try {
			// A failure here goes to ACRA and is not rethrown, so the sheet stays written and the
			// export continues.
			BraroRexApp.mContext.getContentResolver().applyBatch("com.brarorex.provider", ops);
		} catch (Throwable e) {
			ACRA.getErrorReporter().handleException(e);
		}
	}
	
	
	/**
	 * Writes one row per category in Category.getCategories order: top-level names in column 0 and
	 * child names in column 1, each cell filled with the category colour. parseCategorySheet puts
	 * a column-1 name under the nearest column-0 name above it, so the hierarchy survives a round
	 * trip only when each child is listed after its own parent, with no other parent in between.
	 */
	private static void writeCategorySheet(Sheet sheet, SimpleXLSXWorkbook wb) 
	{
		String[] headerTitles = BraroRexApp.mContext.getResources().getStringArray(R.array.xlsx_category_headers);
		for(int i=0; i< headerTitles.length; i++) {
			sheet.modify(0, i, categoryColumns[i], null, null, null);
			sheet.modify(1, i, headerTitles[i], null, null, null);
		}
		
		int row = 2;
		List<Category> categories = Category.getCategories();
		for(Category c: categories) {
			// A new Fill and style are made for each row because each category has its own colour.
			Fill fill = wb.createFill();
			fill.setFgColor(c.getColor());
			sheet.modify(row, c.getParent() == null ? 0 : 1, c.name, wb.createStyle(null, fill), null, null);
			row++;
		}
	}
	
	/**
	 * Writes one row per commodity with its category name. A commodity without a category leaves
	 * column 1 empty, which parseCommoditySheet reads back as no category.
	 */
	private static void writeCommoditySheet(Sheet sheet)
	{
		String[] headerTitles = BraroRexApp.mContext.getResources().getStringArray(R.array.xlsx_commodity_headers);
		for(int i=0; i< headerTitles.length; i++) {
			sheet.modify(0, i, commodityColumns[i], null, null, null);
			sheet.modify(1, i, headerTitles[i], null, null, null);
		}
		
		int row = 2;
		List<Commodity> commoditites = Commodity.getCommodities();
		for(Commodity c: commoditites) {
			sheet.modify(row, 0, c.commodityName, null, null, null);
			Category cat = c.getCategory();
			if(cat != null)
				sheet.modify(row, 1, cat.name, null, null, null);
			row++;
		}
	}
	
	/**
	 * Seller aliases are grouped so that each alias becomes one row, with its labels joined by
	 * ';'. For example, rows (Shop, A) and (Shop, B) give "A;B", and parseSellerSheet splits them
	 * again on ';'.
	 */
	private static void writeSellerSheet(Sheet sheet)
	{
		String[] headerTitles = BraroRexApp.mContext.getResources().getStringArray(R.array.xlsx_seller_headers);
		for(int i=0; i< headerTitles.length; i++) {
			sheet.modify(0, i, sellerColumns[i], null, null, null);
			sheet.modify(1, i, headerTitles[i], null, null, null);
		}
		
		int row = 2;
		
		Map<String,String> seller = new HashMap<String,String>();
		
		SellerAliasCursor c = new SellerAliasSelection().query(BraroRexApp.mContext.getContentResolver(), null, "alias");
		try {
			while(c.moveToNext()) {
				String s = seller.get(c.getAlias());
				String _label = c.getLabel();
				seller.put(c.getAlias(), s == null ? _label : s + ";" + _label);
			}
		} finally {
			c.close();
		}

		// The HashMap has no order, so its entries are copied and sorted by alias with
		// String.compareTo, which is case-sensitive: "Zoo" sorts before "apple".
		List<Entry<String, String>> sl = new ArrayList<Entry<String, String>>();
		sl.addAll(seller.entrySet());
		Collections.sort(sl, new Comparator<Entry<String, String>>() {
			@Override
			public int compare(Entry<String, String> lhs,
					Entry<String, String> rhs) {
				return lhs.getKey().compareTo(rhs.getKey());
			}
		});

		for(Entry<String, String> se : sl) {
			sheet.modify(row, 0, se.getKey(), null, null, null);
			sheet.modify(row, 1, se.getValue(), null, null, null);
			row++;
		}
	}
	
	/**
	 * Writes every live item with its seller alias, date, category split into parent and
	 * subcategory, masked or plain product, and cost and discount in the main currency where a
	 * rate for the receipt date exists. The left join looks for a rate only when the receipt
	 * currency is not the main one, and it accepts a rate stored in either direction. Items with
	 * no such rate come back with a NULL exchange_rate.
	 */
	private static void writePivotSheet(Sheet sheet)
	{
		SQLiteDatabase db = DBHelper.getInstance(BraroRexApp.mContext).getReadableDatabase();
		// The main currency id is concatenated into the SQL as a number.
		long mainCurrency = Currency.getMainCurrency().rowId;
		String query = "select receipt_date, seller, category, item_name, receipt_currency, item_cost, item_discount, locked, item_pos, exchange_rate, currency_valued "+
					 "from receipt t1 "+
					 " join receipt_item t2 "+
					 " on t1." + ReceiptColumns._ID + " = t2.receipt_id "+
					 " left join currency_rate t3 "+
					 " "+
					 " ON t1.receipt_currency <> " + mainCurrency +
					 " AND " +
					 " t3.exchange_date = t1.receipt_date "+
					 " AND " +
					 "   (" +
					 "     (t3.currency_measure = t1.receipt_currency AND t3.currency_valued = " + mainCurrency + ") "+
					 "     OR " +
					 "     (t3.currency_measure = " + mainCurrency + " AND t3.currency_valued = t1.receipt_currency) " +
					 "   ) " +
					 "           "+
					 " order by receipt_date, t1." + ReceiptColumns._ID + ", item_pos";
		
		Cursor c = db.rawQuery(query, null);
		try {
			String[] headerTitles = BraroRexApp.mContext.getResources().getStringArray(R.array.xlsx_pivot_headers);
			for(int i=0; i< headerTitles.length; i++) {
				sheet.modify(0, i, pivotColumns[i], null, null, null);
				sheet.modify(1, i, headerTitles[i], null, null, null);
			}
			
			int row = 2;
			if(c.moveToFirst()) {
				do {
					int currencyId;
					Float rate;
					ContentValues cv = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(c, cv);
					
					// Blank sellers are written as they are; all others are replaced by their
					// alias through Seller.getSellerAlias.
					String _seller = cv.getAsString("seller");
					if(!StringUtils.isBlank(_seller))
						_seller = Seller.getSellerAlias(_seller);
					
					sheet.modify(row, 0, _seller, null, null, null);
					sheet.modify(row, 1, null, null, Integer.toString(Util.convertSQLiteDateToExcel(cv.getAsLong("receipt_date"))), new SimpleXLSXWorkbook.FPCellKind(1));

					Long _categoryId = cv.getAsLong("category");
					// A subcategory writes its parent's name in column 2 and its own name in
					// column 3; a top-level category writes its name in column 2 and an empty
					// string in column 3.
					if(_categoryId != null) {
						Category cat = Category.getCategoryById(_categoryId);
						if(cat != null) {
							Category parent = cat.getParent();
							if(parent != null) {
								sheet.modify(row, 3, cat.name, null, null, null);
								sheet.modify(row, 2, parent.name, null, null, null);
							} else {
								sheet.modify(row, 2, cat.name, null, null, null);
								sheet.modify(row, 3, "", null, null, null);
							}
						}
					}
					
					Integer _locked = cv.getAsInteger("locked");
					if(_locked != null && _locked != 0)
						sheet.modify(row, 4, "<**********>", null, null, null);
					else
						sheet.modify(row, 4, cv.getAsString("item_name"), null, null, null);
					
					// Items already in the main currency are copied without conversion.
					currencyId = cv.getAsInteger("receipt_currency");
					if(currencyId == mainCurrency) {
						sheet.modify(row, 5, Currency.getCurrency(currencyId).code3, null, null, null);
						sheet.modify(row, 6, null, null, cv.getAsString("item_cost"), new SimpleXLSXWorkbook.FPCellKind(3));
						sheet.modify(row, 7, null, null, cv.getAsString("item_discount"), new SimpleXLSXWorkbook.FPCellKind(3));
					} 
					else if ((rate = cv.getAsFloat("exchange_rate")) != null) {
						boolean isValued = cv.getAsInteger("currency_valued") == currencyId;
						sheet.modify(row, 5, Currency.getCurrency(mainCurrency).code3, null, null, null);
						Float cost = cv.getAsFloat("item_cost");
						if(cost != null) {
							if(isValued)
								cost = cost * rate;
							else
								cost = cost / rate;
							// Locale.US keeps a dot as the decimal separator whatever the device
							// locale, and %.2f rounds to two places.
							sheet.modify(row, 6, null, null, String.format(Locale.US, "%.2f", cost), new SimpleXLSXWorkbook.FPCellKind(3));
						} else 
							sheet.modify(row, 6, null, null, "", new SimpleXLSXWorkbook.FPCellKind(3));
						
						Float discount = cv.getAsFloat("item_discount");
						if(discount != null) {
							if(isValued)
								discount = discount * rate;
							else
								discount = discount / rate;
							sheet.modify(row, 7, null, null, String.format(Locale.US, "%.2f", discount), new SimpleXLSXWorkbook.FPCellKind(3));
						} else
							sheet.modify(row, 7, null, null, "", new SimpleXLSXWorkbook.FPCellKind(3));
					} else { // required exchange rate not found
						// Without a rate the item keeps its own currency code and unconverted
						// amounts, so these rows are not in the main currency.
						sheet.modify(row, 5, Currency.getCurrency(currencyId).code3, null, null, null);
						sheet.modify(row, 6, null, null, cv.getAsString("item_cost"), new SimpleXLSXWorkbook.FPCellKind(3));
						sheet.modify(row, 7, null, null, cv.getAsString("item_discount"), new SimpleXLSXWorkbook.FPCellKind(3));
					}
					row++;
				} while(c.moveToNext());
			}
		} finally {
			c.close();
		}
	}
	
	
	/**
	 * Result of the last readFromFile; it is null before the first read and while a read is
	 * running. importToDB works on it and sets its Imported flags, so a second importToDB on the
	 * same result does nothing.
	 */
	public static XlsxSync.ImportInfo currentImportInfo = null;
	
	/**
	 * Values for sProcessingState.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_OPENING = 1;
	public static final int STATE_IMPORTING = 2;
	
	/**
	 * OPENING while readFromFile parses, IMPORTING while importToDB builds and applies its batch,
	 * and IDLE after either one ends, whether it succeeded or failed.
	 */
	public static int sProcessingState = STATE_IDLE;
	
	
	/**
	 * Parses the file at fileUri into a new ImportInfo, publishes it in currentImportInfo and
	 * calls listener.onReadFileCompleted. Errors never escape: a whole-file failure goes to
	 * ImportInfo.error, and a problem in one sheet goes to that sheet's error field and stops only
	 * that sheet.
	 */
	public static synchronized void readFromFile(Uri fileUri)
	{
		// Cleared at the start so that no reader sees the previous file's result during parsing.
		currentImportInfo = null;

		XlsxSync.ImportInfo ii = new XlsxSync.ImportInfo();
		ii.fileUri = fileUri;
		
		sProcessingState = STATE_OPENING;
		try {
			SimpleXLSXWorkbook wb = null;
			
			
			// The Uri's path is first tried as a file. If that fails, the content is copied to a
			// file through Util.copyFileFromContentUri and opened from there; if that also fails,
			// the first exception is rethrown, so its message is the one reported.
			try {
				File file = new File(fileUri.getPath());
				wb = new SimpleXLSXWorkbook(file);
			} catch(Exception e) {
				try {
					File file = Util.copyFileFromContentUri(fileUri);
					wb = new SimpleXLSXWorkbook(file);
				} catch (Exception e2) {
					throw e;
				}
			}
			
			// A workbook with fewer than IMPORT_SHEET_COUNT sheets is reported as the wrong file,
			// and the listener is still notified.
			if(wb.getSheetCount() < IMPORT_SHEET_COUNT) {
				ii.error = BraroRexApp.mContext.getResources().getString(R.string.error_wrong_file);
				currentImportInfo = ii;
				sProcessingState = STATE_IDLE;
				if(listener != null) 
					listener.onReadFileCompleted();
				return;
			}
			
			try {
				// Each parser records its own error and returns early, leaving the other sheets to
				// be parsed. An exception from any parser skips the remaining ones and becomes
				// ii.error.
				parseExpenditureSheet(wb, ii);
				parseCommoditySheet(wb, ii);
				parseCategorySheet(wb, ii);
				parseSellerSheet(wb, ii);
			} finally {
				// Closed in finally so the workbook is released even when a parser throws.
				wb.close();
			}
		} catch (Exception e) {
			// The class name is used when the exception has no message, so a failed read always
			// leaves a non-null error.
			ii.error = e.getMessage();
			if(ii.error == null)
				ii.error = e.getClass().getName();
		}
		currentImportInfo = ii;
		sProcessingState = STATE_IDLE;
		
		if(listener != null) 
			listener.onReadFileCompleted();
	}
	
	
	
	/**
	 * Reads alias rows into one record per label, then compares each label with the stored
	 * aliases. A sheet holding only its two header rows is skipped, which leaves importSellers
	 * false.
	 */
	private static void parseSellerSheet(SimpleXLSXWorkbook wb, XlsxSync.ImportInfo ii)
	{
		Sheet s = wb.getSheet(SHEET_SELLERS);
		if(s.getRowCount() > 2) {
			Map<Integer,Integer> sellerColumnIndexes = new HashMap<Integer,Integer>();
			
			boolean[] requiredSellerColumns =new boolean[sellerColumns.length];
			
			List<Cell[]> rows = s.getRows();
			Cell[] v = rows.get(0);
			// Row 0 is scanned for the column codes. sellerColumnIndexes maps each sheet column to
			// its code index, so the two columns can be in any position.
			for(int i=0; i<v.length;i++)
				if(v[i] != null) {
					for(int j=0; j<requiredSellerColumns.length; j++)
						if(sellerColumns[j].equals(v[i].getValue())) {
							requiredSellerColumns[j] = true;
							break;
						}
					for(int j=0; j<sellerColumns.length; j++)
						if(sellerColumns[j].equals(v[i].getValue())) {
							sellerColumnIndexes.put(i, j);
							break;
						}
				}
			
			for(int i=0; i < requiredSellerColumns.length; i++)
				if(!requiredSellerColumns[i]) {
					ii.sellersError = String.format("Не найдена обязательная колонка %s на листе магазинов", sellerColumns[i]);
					return;
				}
			
			// Both columns are known to exist after the check above, so these end up as real sheet
			// column indexes.
			int aliasColumn = -1;
			int labelsColumn = -1;
			
			for(Entry<Integer, Integer> pair : sellerColumnIndexes.entrySet()) {
				if(pair.getValue() == 0)
					aliasColumn = pair.getKey();
				else if(pair.getValue() == 1)
					labelsColumn = pair.getKey();
			}
			
			boolean blankRowEncountered = false;
			// The alias is trimmed, while labels are trimmed piece by piece after the split.
			// Exactly one blank field is an error reported with the 1-based row number. Both
			// fields blank marks a gap, and any filled row after a gap is an error.
			for(int row = 2; row < s.getRowCount(); row++) { // skip header rows
				String labels = s.getCellValue(row, labelsColumn);
				String alias = StringUtils.trim(s.getCellValue(row, aliasColumn));
				
				if(StringUtils.isBlank(alias) != StringUtils.isBlank(labels)) { // one field is blank while another is not
					ii.sellersError = String.format("Обе колонки на листе магазинов должны быть заполнены (строка %d)", row + 1);
					return;
				} else {
					boolean rowNotBlank = !StringUtils.isBlank(alias);
					
					if(rowNotBlank) {
						if(blankRowEncountered)
							{ ii.sellersError = "Обнаружены пропуски строк на листе магазинов"; return; }
					} else {
						blankRowEncountered = true;
						continue;
					}
					

					// For example, labels "A; B;;" give the records (alias, A) and (alias, B), and
					// the empty pieces are dropped.
					String[] split = labels.split(";");
					for(String sp : split) {
						String t = StringUtils.trim(sp);
						if(!StringUtils.isBlank(t)) {
							XlsxSync.SellerImportRecord sr = new XlsxSync.SellerImportRecord();
							sr.alias = alias;
							sr.label = t;
							ii.sellerRecords.add(sr);
						}
					}
				}
			}
			
			// Each label may appear only once on the whole sheet, compared in upper case, because
			// a label belongs to exactly one alias.
			Set<String> validated = new HashSet<String>();
			for(XlsxSync.SellerImportRecord r : ii.sellerRecords) {
				if(validated.contains(r.label.toUpperCase())) {
					ii.sellersError = String.format("Вариант в чеке (%s) указан более одного раза", r.label);
					return;
				}
				validated.add(r.label.toUpperCase());
			}
			
			// Each label is looked up case-insensitively through upper(label), with one query per
			// record. A found label whose stored alias differs, compared case-sensitively, is a
			// change; an unknown label is new.
			for(XlsxSync.SellerImportRecord r : ii.sellerRecords) {
				SellerAliasCursor c = new SellerAliasCursor(BraroRexApp.mContext.getContentResolver().query(
					SellerAliasColumns.CONTENT_URI, null, "upper(label)=?", new String[] { r.label.toUpperCase() }, null));
				try {
					if(c.moveToFirst()) {
						r.isNew = false;
						if(!r.alias.equals(c.getAlias()))
							r.isChanged = true;
					} else {
						r.isNew = true;
					}
				} finally {
					c.close();
				}
			}
			
			// importSellers is set only when some record is new or changed, so a sheet that
			// matches the database imports nothing.
			if(ii.hasSellersToImport())
				ii.importSellers = true;
		}
	}
	
	/**
	 * Builds a two-level list of category records in sheet order, each parent before its children,
	 * then matches them by name against the stored categories. A sheet holding only its header
	 * rows is skipped.
	 */
	private static void parseCategorySheet(SimpleXLSXWorkbook wb, XlsxSync.ImportInfo ii)
	{
		Sheet s = wb.getSheet(SHEET_CATEGORIES);
		if(s.getRowCount() > 2) {
			Map<Integer,Integer> categoryColumnIndexes = new HashMap<Integer,Integer>();
			
			boolean[] requiredCategoryColumns =new boolean[categoryColumns.length];
			
			List<Cell[]> rows = s.getRows();
			Cell[] v = rows.get(0);
			for(int i=0; i<v.length;i++)
				if(v[i] != null) {
					for(int j=0; j<requiredCategoryColumns.length; j++)
						if(categoryColumns[j].equals(v[i].getValue())) {
							requiredCategoryColumns[j] = true;
							break;
						}
					for(int j=0; j<categoryColumns.length; j++)
						if(categoryColumns[j].equals(v[i].getValue())) {
							categoryColumnIndexes.put(i, j);
							break;
						}
				}
			
			for(int i=0; i < requiredCategoryColumns.length; i++)
				if(!requiredCategoryColumns[i]) {
					ii.categoriesError = String.format("Не найдена обязательная колонка %s на листе категорий", categoryColumns[i]);
					return;
				}
			
			XlsxSync.CategoryImportRecord currentParent = null;
			boolean blankRowEncountered = false;
			// A filled CATEGORY cell starts a new top-level record, and following SUBCATEGORY
			// cells attach to it. A row may hold both cells, giving the parent and then its first
			// child. A row with both cells blank marks a gap, and any record after a gap is an
			// error.
			for(int row = 2; row < s.getRowCount(); row++) { // skip header rows
				
				String category = null;
				String subcategory = null;
				
				for(Entry<Integer, Integer> pair : categoryColumnIndexes.entrySet()) {
					if(pair.getValue() == 0)
						category = StringUtils.trim(s.getCellValue(row, pair.getKey()));
					else if(pair.getValue() == 1)
						subcategory = StringUtils.trim(s.getCellValue(row, pair.getKey()));
				}
				
				if((category == null || category.isEmpty()) && (subcategory == null || subcategory.isEmpty())) {
					blankRowEncountered = true;
					continue;
				}
				
				XlsxSync.CategoryImportRecord r1 = null;
				XlsxSync.CategoryImportRecord r2 = null;
				
				
				if(category != null && !category.isEmpty()) {
					currentParent = new XlsxSync.CategoryImportRecord();
					currentParent.categoryName = category;
					ii.categoryRecords.add(currentParent);
					r1 = currentParent;
				}
	
				// A subcategory that comes before any category has no parent to attach to, so it
				// is an error.
				if(subcategory != null) {
					if(currentParent == null) {
						ii.categoriesError = String.format("Отсутствует категория для подкатегории \"%s\" в строке %d", subcategory, row + 1);
						return;
					}
					XlsxSync.CategoryImportRecord r = new XlsxSync.CategoryImportRecord();
					r.categoryName = subcategory;
					r.parentRecord = currentParent;
					ii.categoryRecords.add(r);
					r2 = r;
				}
				
				if(blankRowEncountered && (r1 != null || r2 != null)) {
					ii.categoriesError = "Обнаружены пропуски строк на листе категорий";
					return;
				}
			}
			
			// Names must be unique in upper case across both levels, so a subcategory cannot reuse
			// a category's name. buildCategoryOperations relies on this when it keys inserted
			// categories by their upper-case name.
			Set<String> validated = new HashSet<String>();
			for(XlsxSync.CategoryImportRecord r : ii.categoryRecords) {
				String trName = r.categoryName.toUpperCase();
				if(validated.contains(trName)) {
					ii.categoriesError = String.format("Одинаковое название \"%s\" используется несколько раз на листе категорий", trName);
					return;
				}
				validated.add(trName);
			}
			
			// Records are walked in list order, so a parent's dbId is already set when its
			// children are examined. New records get a random palette colour; existing records get
			// none, so buildCategoryOperations never changes an existing colour.
			for(XlsxSync.CategoryImportRecord r : ii.categoryRecords) {
				Category c = Category.getCategory(r.categoryName);
				if(c == null) { 
					r.isNew = true;
					Random rand = new Random();
					r.color = Category.paletteColors[rand.nextInt(Category.paletteColors.length)];
				} else {
					r.dbId = c.id;
					// The expected parent is null for a top-level record, otherwise the parent's
					// dbId, or -1 when the parent is new and has no dbId yet. Example: stored
					// "Fruit" is top-level and the sheet puts it under stored "Food"; the current
					// parent is null and the expected one is Food's id, so isParentChanged is set.
					Long expectedParentId = null;
					Long currentParentId = null;
					
					if(c.getParent() != null)
						currentParentId = c.getParent().id;

					if(r.parentRecord == null)
						expectedParentId = null;  
					else 
						expectedParentId = r.parentRecord.dbId != null ? r.parentRecord.dbId.longValue() : -1;
					
					if(currentParentId == null) {
						if(expectedParentId != null)
							r.isParentChanged = true;
					} else if(!currentParentId.equals(expectedParentId)) 
						r.isParentChanged = true;
				}
			}
			
			if(ii.hasCategoriesToImport())
				ii.importCategories = true;
		} 
	}

	
	/**
	 * Reads expenditure rows into records keyed by expenditureColumns index and checks required
	 * columns, gaps, currency codes and GUIDs. It then matches the rows with stored and deleted
	 * items to set the new, changed and deletion flags. A sheet holding only its header rows is
	 * skipped.
	 */
	private static void parseExpenditureSheet(SimpleXLSXWorkbook wb, XlsxSync.ImportInfo ii)
	{
		Sheet s = wb.getSheet(SHEET_EXPENDITURES);
		if(s.getRowCount() > 2) {
			Map<Integer,Integer> expendituresColumns = new HashMap<Integer,Integer>();
			
			boolean[] requiredColumns =new boolean[expenditureRequiredColumns.length];
			
			List<Cell[]> rows = s.getRows();
			Cell[] v = rows.get(0);
			// Columns are found by their code in row 0. Unknown codes are ignored, and only DATE,
			// CURRENCY and TO_PAY must be present.
			for(int i=0; i<v.length;i++)
				if(v[i] != null) {
					for(int j=0; j<requiredColumns.length; j++)
						if(expenditureColumns[expenditureRequiredColumns[j]].equals(v[i].getValue())) {
							requiredColumns[j] = true;
							break;
						}
					for(int j=0; j<expenditureColumns.length; j++)
						if(expenditureColumns[j].equals(v[i].getValue())) {
							expendituresColumns.put(i, j);
							break;
						}
				}
			
			for(int i=0; i < requiredColumns.length; i++)
				if(!requiredColumns[i]) {
					ii.expendituresError = String.format("Не найдена обязательная колонка %s на листе расходов", expenditureColumns[expenditureRequiredColumns[i]]);
					return;
				}
			
			boolean blankRecordEncountered = false;
			for(int row = 2; row < s.getRowCount(); row++) { // skip header rows
				
				XlsxSync.ExpenditureImportRecord r = new XlsxSync.ExpenditureImportRecord();
				
				// Only mapped columns get a value; values.get returns null for an optional column
				// that is absent.
				for(Entry<Integer, Integer> pair : expendituresColumns.entrySet())
					r.values.put(pair.getValue(), StringUtils.trim(s.getCellValue(row, pair.getKey())));

				// Example: with DATE filled but CURRENCY and TO_PAY blank, both flags are set and
				// the row fails, naming the first blank required column. With all three blank, the
				// row marks a gap and is dropped.
				boolean hasNullColumns = false;
				boolean hasNotNullColumns = false;
				for(int i=0; i < expenditureRequiredColumns.length; i++) {
					String v1 = r.values.get(expenditureRequiredColumns[i]);
					if(v1 == null || v1.trim().isEmpty())
						hasNullColumns = true;
					else
						hasNotNullColumns = true;
				}
				
				if(hasNullColumns && hasNotNullColumns) {
					for(int i=0; i < expenditureRequiredColumns.length; i++) {
						String v1 = r.values.get(expenditureRequiredColumns[i]);
						if(v1 == null || v1.trim().isEmpty()) {
							ii.expendituresError = String.format("Не заполнена обязательная колонка %s в строке %d", expenditureColumns[expenditureRequiredColumns[i]], row+1);
							return;
						}
					}
				}

				if(hasNotNullColumns && blankRecordEncountered)
					{ ii.expendituresError = "Обнаружены пропуски строк на листе расходов"; return; }
				
				// Only complete rows reach expenditureRecords, because the mixed case has already
				// returned above.
				if(hasNullColumns)
					blankRecordEncountered = true;
				else
					ii.expenditureRecords.add(r);

				if(hasNotNullColumns) {
					// CURRENCY 'DEL', in any case, must go with the exact product '<DELETED>', the
					// markers that writeExpenditureSheet writes for deleted items. Any other code
					// must be known to Currency, and its row id is kept for use in a new receipt.
					String cc = r.values.get(7);
					if("DEL".equalsIgnoreCase(cc)) {
						if(!"<DELETED>".equals(r.values.get(6))) 
							{ ii.expendituresError = String.format("В строке %d указана валюта %s, при этом позиция не помечена, как удаленная (нет маркера %s в графе ТОВАР)", row+1, "DEL", "<DELETED>"); return; }
					} else {
						Currency currency = Currency.getCurrency(cc, false);
						if(currency == null) { ii.expendituresError = String.format("Неизвестная валюта с кодом \"%s\" в строке %d", cc, row+1); return; }
						r.currencyId = currency.rowId;
					}
				}
			} 
			
			// checking GUIDs
			HashMap<Pair<UUID,UUID>,XlsxSync.ExpenditureImportRecord> map = new HashMap<Pair<UUID,UUID>,XlsxSync.ExpenditureImportRecord>();
			// Rows with a blank RECEIPT_ID are new and skip this check. A filled RECEIPT_ID needs
			// a valid UUID and a valid ITEM_ID; the pair is the key to stored rows, and a repeated
			// pair keeps only its last row in the map.
			for(XlsxSync.ExpenditureImportRecord r : ii.expenditureRecords) {
				String guidText = r.values.get(0);
				if(guidText == null || guidText.trim().isEmpty()) 
					continue;
				UUID receiptUuid, itemUuid;
				try {
					receiptUuid = UUID.fromString(guidText);
				} catch (Exception e) {
					ii.expendituresError = String.format("Неправильный формат идентификатора в колонке %s (%s)", expenditureColumns[0], guidText);
					return;
				}
				guidText = r.values.get(1);
				if(guidText == null || guidText.trim().isEmpty()) {
					ii.expendituresError = String.format("В колонке %s не указан идентификатор при заполненном значении в колонке %s", expenditureColumns[1], expenditureColumns[0]);
					return;
				}
				try {
					itemUuid = UUID.fromString(guidText);
				} catch (Exception e) {
					ii.expendituresError = String.format("Неправильный формат идентификатора в колонке %s (%s)", expenditureColumns[1], guidText);
					return;
				}
				Pair<UUID,UUID> key = new Pair<UUID,UUID>(receiptUuid,itemUuid);
				map.put(key, r);
			}

			// positions exported from locked receipts have their names masked
			for(XlsxSync.ExpenditureImportRecord r : ii.expenditureRecords) {
				if("<**********>".equals(r.values.get(6)))
					r.isImportReceiptLocked = true;
			}
			
			// match the file's GUIDs against stored and deleted items
			if(!map.isEmpty()) {
				// The aliases RECEIPT_ID and ITEM_ID carry the stored ids read back below.
				String expenditureQuery = 
						"select " +
						" t1."+ReceiptColumns._ID +" as RECEIPT_ID, " +
						" t2."+ReceiptItemColumns._ID +" as ITEM_ID, " +
						" t1.receipt_guid2, " +
						" t1.receipt_date, " +
						" t1.seller, " +
						" t2.item_guid, " +
						" t2.category, " +
						" t2.tags, " +
						" t2.item_name, " +
						" t1.receipt_currency," + 
						" t2.item_price, " +
						" t2.item_amount, " +
						" t2.item_cost, " +
						" t2.item_discount," +
						" t1.image_file_name," +
						" t1.locked " +
						" from receipt t1 " +
						" join receipt_item t2 " +
						" on t1." + ReceiptColumns._ID + " = t2.receipt_id";
				
				SQLiteDatabase db = DBHelper.getInstance(BraroRexApp.mContext).getReadableDatabase();
				Cursor c = db.rawQuery(expenditureQuery, null);
				// receiptIds collects the id of every stored receipt by GUID. After the loop, a
				// new item whose RECEIPT_ID names a stored receipt gets that receiptDbId, and the
				// id goes into seenReceiptKeys, so buildExpenditureOperations adds the item to
				// that receipt without inserting a new receipt.
				Map<UUID,Long> receiptIds = new HashMap<UUID,Long>();
				try {
					while(c.moveToNext()) {
						UUID receiptGuid = Util.convertByteArrayToUUID(c.getBlob(c.getColumnIndex("receipt_guid2")));
						receiptIds.put(receiptGuid, c.getLong(c.getColumnIndex("RECEIPT_ID")));
						UUID itemGuid = Util.convertByteArrayToUUID(c.getBlob(c.getColumnIndex("item_guid")));
						// A matched row is no longer new. Its stored ids are kept for updates and
						// deletes, and compareRecordWithCursor sets its change flags; that
						// method's exception message, such as a bad date, becomes the sheet error.
						ExpenditureImportRecord r = map.get(new Pair<UUID,UUID>(receiptGuid, itemGuid));
						if(r != null) {
							r.isNew = false;
							r.isDeletedInDB = false;
							r.receiptDbId = c.getInt(c.getColumnIndex("RECEIPT_ID"));
							r.itemDbId = c.getInt(c.getColumnIndex("ITEM_ID"));
							try {
							compareRecordWithCursor(r, c);
							} catch (Exception e) {
								ii.expendituresError = e.getMessage();
								if(ii.expendituresError == null)
									ii.expendituresError = e.getClass().getName();
								return;
							}
						}
					}
				} finally {
					c.close();
				}
				// a new item of a stored receipt goes into that receipt, which is not inserted again
				for(Entry<Pair<UUID,UUID>,ExpenditureImportRecord> e : map.entrySet())
					if(e.getValue().isNew && receiptIds.containsKey(e.getKey().first))
						ii.seenReceiptKeys.add(e.getValue().receiptDbId = receiptIds.get(e.getKey().first));
				
				// Rows matching a deleted_item record are flagged isDeletedInDB.
				// compareRecordWithCursor reads only receipt_date from this cursor, because
				// isDeletedInDB sends it into its early-return branch before any item column is
				// read.
				DeletedItemCursor c1 = new DeletedItemSelection().query(BraroRexApp.mContext.getContentResolver());
				try {
					while(c1.moveToNext()) {
						UUID receiptGuid = Util.convertByteArrayToUUID(c1.getReceiptGuid());
						UUID itemGuid = Util.convertByteArrayToUUID(c1.getItemGuid());
						ExpenditureImportRecord r = map.get(new Pair<UUID,UUID>(receiptGuid, itemGuid));
						if(r != null) {
							r.isNew = false;
							r.isDeletedInDB = true;
							try {
								compareRecordWithCursor(r, c1);
							} catch (Exception e) {
								ii.expendituresError = e.getMessage();
								if(ii.expendituresError == null)
									ii.expendituresError = e.getClass().getName();
								return;
							}
						}
					}
				} finally {
					c1.close();
				}
				
				Map<Long,List<Long>> itemsToDelete = new HashMap<Long,List<Long>>();
				// Rows found live but marked '<DELETED>' are grouped by receipt. Other '<DELETED>'
				// rows, whether already deleted in the database or unknown, are flagged for
				// deletion when both GUIDs parse, and otherwise have every flag cleared so they
				// import nothing. A row flagged for deletion is never new.
				for(ExpenditureImportRecord r : ii.expenditureRecords) {
					if(r.requiresDeletion) {
						List<Long> l = itemsToDelete.get(r.receiptDbId);
						if(l == null) {
							l = new ArrayList<Long>();
							itemsToDelete.put(r.receiptDbId, l);
						}
						l.add(r.itemDbId);
					} else {
						if("<DELETED>".equals(r.values.get(6))) {
							
							// checking GUIDs for validity
							UUID receiptGuid = null;
							if(!StringUtils.isBlank(r.values.get(0)))
								try { receiptGuid = UUID.fromString(r.values.get(0)); } catch(Exception e) {}
							UUID itemGuid = null;
							if(!StringUtils.isBlank(r.values.get(1)))
								try { itemGuid = UUID.fromString(r.values.get(1)); } catch(Exception e) {}
							
							if(receiptGuid == null || itemGuid == null) {
								r.isNew       = false;
								r.isReceiptChanged = false;
								r.isItemChanged    = false;
								r.isDeletedInDB    = false;
								r.requiresDeletion = false;
							} else {
								// An unknown row ends here with receiptDbId -1, so
								// buildExpenditureOperations only records it in deleted_item; a
								// row already in deleted_item is skipped there because
								// isDeletedInDB is set.
								r.requiresDeletion = true;
							}
						}
					}
					if(r.requiresDeletion)
						r.isNew = false;
				}
				
				// A receipt whose every stored item is being deleted is deleted as well. Example:
				// receipt 7 holds items 21 and 22, both marked; the count of its other items is 0,
				// so 7 goes into deletedReceipts. The ids are numbers joined into the SQL.
				for(Entry<Long, List<Long>> entry : itemsToDelete.entrySet()) {
					String idList = "";
					for(Long l : entry.getValue())
						idList += (idList.isEmpty() ? "" : ",") + l;
					Cursor cr = db.rawQuery("SELECT COUNT(*) FROM receipt_item WHERE receipt_id="+entry.getKey() + " AND " + ReceiptItemColumns._ID + " NOT IN ("+idList+")", null);
					try {
						cr.moveToFirst();
						
						if(cr.getInt(0) == 0) 
							ii.deletedReceipts.add(entry.getKey());
					} finally {
						cr.close();
					}
				}
			}
			
			if(ii.hasExpendituresToImport())
				ii.importExpenditures = true;
		}
	}
	
	/**
	 * Reads commodity rows with an optional category, then matches each name with
	 * Commodity.findCommodity. A sheet holding only its header rows is skipped.
	 */
	private static void parseCommoditySheet(SimpleXLSXWorkbook wb, XlsxSync.ImportInfo ii)
	{
		Sheet s = wb.getSheet(SHEET_COMMODITIES);
		if(s.getRowCount() > 2) {
			Map<Integer,Integer> commodityColumnIndexes = new HashMap<Integer,Integer>();
			
			boolean[] requiredCommodityColumns =new boolean[commodityColumns.length];
			
			List<Cell[]> rows = s.getRows();
			Cell[] v = rows.get(0);
			for(int i=0; i<v.length;i++)
				if(v[i] != null) {
					for(int j=0; j<requiredCommodityColumns.length; j++)
						if(commodityColumns[j].equals(v[i].getValue())) {
							requiredCommodityColumns[j] = true;
							break;
						}
					for(int j=0; j<commodityColumns.length; j++)
						if(commodityColumns[j].equals(v[i].getValue())) {
							commodityColumnIndexes.put(i, j);
							break;
						}
				}
			
			for(int i=0; i < requiredCommodityColumns.length; i++)
				if(!requiredCommodityColumns[i]) {
					ii.commoditiesError = String.format("Не найдена обязательная колонка %s на листе товаров", commodityColumns[i]);
					return;
				}
			
			boolean blankRowEncountered = false;
			for(int row = 2; row < s.getRowCount(); row++) { // skip header rows
				
				XlsxSync.CommodityImportRecord r = new XlsxSync.CommodityImportRecord();
				
				for(Entry<Integer, Integer> pair : commodityColumnIndexes.entrySet())
					r.values.put(pair.getValue(), StringUtils.trim(s.getCellValue(row, pair.getKey())));
				
				// A blank CATEGORY becomes null, so it compares equal to a commodity with no
				// category and clears the category on import.
				String cc = r.values.get(1);
				if(cc != null) {
					if(cc.trim().isEmpty())
						r.values.put(1, null);
					else
						r.values.put(1, cc.trim());
				}
				
				cc = r.values.get(0);
				// Only COMMODITY decides whether a row has data, and a filled row after a blank
				// one is a gap error.
				boolean hasData = cc != null && !cc.trim().isEmpty();
				if(hasData && blankRowEncountered)
					{ ii.commoditiesError = "Обнаружены пропуски строк на листе товаров"; return; }
				
				if(!hasData)
					blankRowEncountered = true;
				else
					ii.commodityRecords.add(r);
			} 
			
			for(XlsxSync.CommodityImportRecord r : ii.commodityRecords) {
				Commodity c = Commodity.findCommodity(r.values.get(0));
				if(c == null)
					r.isNew = true;
				else {
					r.isNew = false;
					r.dbId = c.rowId;
					// The record is changed when exactly one side has a category, or when the two
					// names differ ignoring case.
					String s1 = r.values.get(1);
					Category cat = c.getCategory();
					if(s1 == null) 
						r.isChanged = cat != null;
					else {
						if(cat == null)
							r.isChanged = true;
						else 
							r.isChanged = s1.compareToIgnoreCase(cat.name) != 0;
					}
					
				}
			}
			
			if(ii.hasCommoditiesToImport())
				ii.importCommodities = true;
		}
	}

	/**
	 * Sets the change flags of sheet row r against cursor c, which is positioned on its stored
	 * row. It throws when DATE does not parse, and a non-numeric amount makes valuesMatch throw as
	 * well; parseExpenditureSheet turns either into the sheet error.
	 */
	private static void compareRecordWithCursor(ExpenditureImportRecord r, Cursor c) throws Exception
	{

		// compare dates in SQLite form
		String dateStr = r.values.get(3);
		long dateVal;
		try {
		    // The Excel day number is floored before conversion, so any fraction of a day is
		    // dropped: 45123.75 compares as 45123.
		    dateVal = Util.convertExcelDateToSQLite((long)Math.floor(Float.parseFloat(dateStr)));
		} catch (Exception e) {
			throw new Exception(String.format("Неправильный формат даты: %s", dateStr));
		}
		if(dateVal != c.getLong(c.getColumnIndex("receipt_date")))
			r.isReceiptChanged = true;
		
		// When either side marks the item deleted, nothing else is compared. If the sheet marks it
		// deleted while the database row is live, a deletion is flagged. If the database has it
		// deleted while the sheet row is live, the flags are cleared and the row is ignored. If
		// both mark it deleted, nothing changes.
		if(r.isDeletedInDB || "<DELETED>".equals(r.values.get(6)))
		{
			// checking row removal
			if(!r.isDeletedInDB && "<DELETED>".equals(r.values.get(6)))
				r.requiresDeletion = true;
			else if(r.isDeletedInDB && !"<DELETED>".equals(r.values.get(6))) {
				r.isNew = false;
				r.isReceiptChanged = false;
				r.isItemChanged    = false;
				r.requiresDeletion = false;
			}
			return;
		}
		
		// Seller, currency and images belong to the receipt, so a difference in any row of the
		// receipt flags a receipt update.
		if(!valuesMatch("seller", 2, r, c, false))
			r.isReceiptChanged = true;

		// The sheet code must equal code3 exactly, case included.
		if(!r.values.get(7).equals(Currency.getCurrency(c.getInt(c.getColumnIndex("receipt_currency"))).code3))
			r.isReceiptChanged = true;

		if(!valuesMatch("image_file_name", 12, r, c, false))
			r.isReceiptChanged = true;

		// Item fields are compared in turn, and the checks stop at the first difference, since a
		// single flag already causes the full item update.
		if(!valuesMatch("item_cost", 10, r, c, true))
			r.isItemChanged = true;
		
		if(!r.isItemChanged && !valuesMatch("item_amount", 9, r, c, true))
			r.isItemChanged = true;
		
		if(!r.isItemChanged && !valuesMatch("item_price", 8, r, c, true))
			r.isItemChanged = true;

		if(!r.isItemChanged && !valuesMatch("item_discount", 11, r, c, true))
			r.isItemChanged = true;
		
		// A stored locked receipt has a masked name in the sheet, so the name is not compared;
		// isStoredReceiptLocked later keeps the name out of the update.
		int iLocked = c.getColumnIndex("locked"); 
		if(!c.isNull(iLocked) && c.getInt(iLocked) != 0) {
			r.isStoredReceiptLocked = true;
		} else {
			if(!r.isItemChanged && !valuesMatch("item_name", 6, r, c, false))
				r.isItemChanged = true;
		}
		
		if(!r.isItemChanged) {
			String s2 = r.values.get(4);
			int ic = c.getColumnIndex("category");
			// The stored category id is resolved to its name and compared with CATEGORY ignoring
			// case through Util.stringsEqualCaseInsensitive, with null standing for an item
			// without a category.
			Category cat = c.isNull(ic) ? null : Category.getCategoryById(c.getLong(ic));
			if(!Util.stringsEqualCaseInsensitive(s2, cat != null ? cat.name : null)) 
				r.isItemChanged = true;
		}
		if(!r.isItemChanged && !valuesMatch("tags", 5, r, c, false))
			r.isItemChanged = true;
	}
	

	/**
	 * Compares the sheet value at index recordKey with cursor column cursorKey. Text mode, also
	 * used when the sheet value is blank, treats null and blank as equal and otherwise requires
	 * the trimmed strings to match case-sensitively. Number mode never matches a NULL database
	 * value and matches two numbers within 0.001, so "2.5" matches 2.4995. A non-numeric sheet
	 * value makes Float.parseFloat throw to the caller.
	 */
	private static boolean valuesMatch(String cursorKey, int recordKey, XlsxSync.ExpenditureImportRecord r, Cursor c, boolean compareFloats)
	{
		boolean result = false;
		
		String sheetValue = r.values.get(recordKey);
		if(!compareFloats || sheetValue == null || sheetValue.trim().isEmpty()) {
			String dbValue = c.getString(c.getColumnIndex(cursorKey));
			if(sheetValue == null && dbValue == null)
				result = true;
			else if(sheetValue == null)
				result = dbValue.trim().isEmpty();
			else if(dbValue == null)
				result = sheetValue.trim().isEmpty();
			else
				result = sheetValue.trim().equals(dbValue.trim());
		} else {
			Float sheetNumber = Float.parseFloat(sheetValue);
			if(c.isNull(c.getColumnIndex(cursorKey)))
				result = false;
			else {
				try {
					Float dbNumber = c.getFloat(c.getColumnIndex(cursorKey));
					result = Math.abs(sheetNumber - dbNumber) < 0.001f;
				} catch(Exception e) {
					result = false;
				}
			}
		}
			
		return result;
	}
	     
	/**
	 * Needs currentImportInfo from a finished readFromFile. It builds one batch in a fixed order
	 * (categories, missing categories, expenditures, commodities, sellers), because
	 * back-references point to the indexes of earlier operations, and applies it in one call. The
	 * listener is told in every path shown. After a failure the Imported flags stay false, so the
	 * same data can be tried again.
	 */
	public static synchronized void importToDB() 
	{
		if(!currentImportInfo.hasDataToImport())
		{
			if(listener != null) 
				listener.onImportFileCompleted();
		} else {
			sProcessingState = STATE_IMPORTING;
			try {
				
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				// dbCategoryIds maps upper-case names to stored ids. insertedCategoryIds maps them
				// to the index in ops of their insert, which withValueBackReference turns into the
				// new row id.
				Map<String,Long> dbCategoryIds = new HashMap<String,Long>(); 
				Map<String,Integer> insertedCategoryIds = new HashMap<String,Integer>(); 
	
				if(currentImportInfo.importCategories && !currentImportInfo.categoriesImported)
					buildCategoryOperations(dbCategoryIds, insertedCategoryIds, ops);
	
				// Both expenditure and commodity rows need missing categories, so those inserts
				// are queued once, before either.
				if((currentImportInfo.importExpenditures && !currentImportInfo.expendituresImported) ||
				   (currentImportInfo.importCommodities && !currentImportInfo.commoditiesImported))
					buildMissingCategoryOperations(dbCategoryIds, insertedCategoryIds, ops);
				
				if(currentImportInfo.importExpenditures && !currentImportInfo.expendituresImported)
					buildExpenditureOperations(dbCategoryIds, insertedCategoryIds, ops);
				
				if(currentImportInfo.importCommodities && !currentImportInfo.commoditiesImported)
					buildCommodityOperations(dbCategoryIds, insertedCategoryIds, ops);
	
				if(currentImportInfo.importSellers && !currentImportInfo.sellersImported)
					buildSellerOperations(ops);
				
				BraroRexApp.mContext.getContentResolver().applyBatch("com.brarorex.provider", ops);
			} catch(Exception e) {
				e.printStackTrace();
				currentImportInfo.error = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
				sProcessingState = STATE_IDLE;
				if(listener != null) 
					listener.onImportFileCompleted();
				return;
			}
			
			// These flags are set only after the batch has been applied, which makes
			// hasDataToImport false for the sheets just imported.
			if(currentImportInfo.importExpenditures) 
				currentImportInfo.expendituresImported = true;
			
			if(currentImportInfo.importCategories) 
				currentImportInfo.categoriesImported = true;
			
			if(currentImportInfo.importCommodities)
				currentImportInfo.commoditiesImported = true;
			
			if(currentImportInfo.importSellers) 
				currentImportInfo.sellersImported = true;
			
			try {
				// The in-memory caches are reloaded so that later lookups see the imported rows;
				// after that, Currency.checkAllRequiredRatesExist runs for the main currency.
				Category.reload();
				Commodity.reload();
				Seller.reload();
				Currency.checkAllRequiredRatesExist(Currency.getMainCurrency());
			} finally {
				// The state is reset and the listener told even when a reload throws.
				sProcessingState = STATE_IDLE;
				if(listener != null) 
					listener.onImportFileCompleted();
			}
		}
	}

	/**
	 * New labels are inserted. Changed ones are updated by matching upper(label), which rewrites
	 * both the alias and the label itself, so the label's case follows the sheet.
	 */
	private static void buildSellerOperations(ArrayList<ContentProviderOperation> ops)
	{
		for(SellerImportRecord r : currentImportInfo.sellerRecords) {
			if(r.isNew) {
				ops.add(
					ContentProviderOperation.newInsert(BraroRexProvider.notify(SellerAliasColumns.CONTENT_URI, false)).
					withValue("label", r.label).
					withValue("alias", r.alias).
					build()
					);
			} else if(r.isChanged) {
				ops.add(
					ContentProviderOperation.newUpdate(BraroRexProvider.notify(SellerAliasColumns.CONTENT_URI, false)).
					withSelection("upper(label)=?", new String[] { r.label.toUpperCase() }).
					withValue("alias", r.alias).
					withValue("label", r.label).
					build()
					);
			}
		}
	}

	/**
	 * Turns category records into inserts and parent updates. Records arrive parents first, so a
	 * new parent's insert index is already in insertedCategoryIds when a child refers to it.
	 */
	private static void buildCategoryOperations(Map<String,Long> dbCategoryIds, Map<String,Integer> insertedCategoryIds, ArrayList<ContentProviderOperation> ops)
	{
		for(CategoryImportRecord r : currentImportInfo.categoryRecords) {
			if(r.isNew) {
				ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(BraroRexProvider.notify(CategoryColumns.CONTENT_URI, false));
				b.withValue("category_name", r.categoryName);
				b.withValue("category_color", r.color);
				if(r.parentRecord != null) {
					if(r.parentRecord.isNew) { // link to previously inserted record
						b.withValueBackReference("category_parent", insertedCategoryIds.get(r.parentRecord.categoryName.toUpperCase()));
					} else { // link to existing record
						b.withValue("category_parent", r.parentRecord.dbId);
					}
				}
				ops.add(b.build());
				// ops.size() - 1 is the index of the insert just added.
				insertedCategoryIds.put(r.categoryName.toUpperCase(), ops.size() - 1); // position of an operation being added
			} else if(r.isChanged()) {
				// An existing record reaches this branch only when its parent changed.
				ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(BraroRexProvider.notify(CategoryColumns.CONTENT_URI, false)).
					withSelection(CategoryColumns._ID + "=?", new String[] { Long.toString(r.dbId) });
				
				ContentProviderOperation.Builder parentBuilder = null;
				
				if(r.color != null)
					b.withValue("category_color", r.color);
				
				// Moving r under a parent also moves r's own existing children to that parent, so
				// they end up beside r rather than below it. When r becomes top-level, its parent
				// is set to null and its children stay under it.
				if(r.parentRecord != null) {
					if(r.parentRecord.isNew) { // link to previously inserted record
						b.withValueBackReference("category_parent", insertedCategoryIds.get(r.parentRecord.categoryName.toUpperCase()));
					} else { // link to existing record
						b.withValue("category_parent", r.parentRecord.dbId);
					}
					
					// change also parent for existing children
					parentBuilder = ContentProviderOperation.newUpdate(BraroRexProvider.notify(CategoryColumns.CONTENT_URI, false)).
							withSelection("category_parent=?", new String[] { Long.toString(r.dbId) });
					if(r.parentRecord.isNew) { 
						parentBuilder.withValueBackReference("category_parent", insertedCategoryIds.get(r.parentRecord.categoryName.toUpperCase()));
					} else { 
						parentBuilder.withValue("category_parent", r.parentRecord.dbId);
					}
				} else {
					b.withValue("category_parent", null);
				}
				ops.add(b.build());
				// The stored id is kept so that later rows naming this category use it directly.
				if(!dbCategoryIds.containsKey(r.categoryName.toUpperCase()))
					dbCategoryIds.put(r.categoryName.toUpperCase(), r.dbId);
				
				// The update for the children is added after r's own update.
				if(parentBuilder != null)
					ops.add(parentBuilder.build());
			}
		}
	}
	
	/**
	 * Queues top-level inserts for category names used by expenditure or commodity rows that match
	 * no stored category and are not already queued, and records the stored ones in dbCategoryIds.
	 * Keys are upper case, so "Books" and "BOOKS" share one insert. Categories created for
	 * expenditures get a random palette colour; those created for commodities get none.
	 */
	private static void buildMissingCategoryOperations(Map<String,Long> dbCategoryIds, Map<String,Integer> insertedCategoryIds, ArrayList<ContentProviderOperation> ops)
	{
		for(ExpenditureImportRecord r : currentImportInfo.expenditureRecords) {
			String categoryName = r.values.get(4);
			if(categoryName == null || categoryName.isEmpty())
				continue;
			Category c = Category.getCategory(categoryName);
			if(c != null && c.id != null) {
				dbCategoryIds.put(categoryName.toUpperCase(), c.id);
			} else if(!insertedCategoryIds.containsKey(categoryName.toUpperCase())) {
				Random rand = new Random();
				int color = Category.paletteColors[rand.nextInt(Category.paletteColors.length)];
				ops.add(ContentProviderOperation.newInsert(
						BraroRexProvider.notify(CategoryColumns.CONTENT_URI, false)).
						withValue("category_name", categoryName).
						withValue("category_color", color).
						build()
						);
				insertedCategoryIds.put(categoryName.toUpperCase(), ops.size() - 1); // position of an operation being added
			}
		}
		for(CommodityImportRecord r : currentImportInfo.commodityRecords) {
			String categoryName = r.values.get(1);
			if(categoryName == null || categoryName.isEmpty())
				continue;
			Category c = Category.getCategory(categoryName);
			if(c != null && c.id != null) {
				dbCategoryIds.put(categoryName.toUpperCase(), c.id);
			} else if(!insertedCategoryIds.containsKey(categoryName.toUpperCase())) {
				ops.add(ContentProviderOperation.newInsert(
						BraroRexProvider.notify(CategoryColumns.CONTENT_URI, false)).
						withValue("category_name", categoryName).
						build()
						);
				insertedCategoryIds.put(categoryName.toUpperCase(), ops.size() - 1); // position of an operation being added
			}
		}
	}
	

	
	/**
	 * Values are already trimmed when read from the sheet, so only null and blank need to be
	 * treated as equal here.
	 */
	private static boolean sameValueAt(ExpenditureImportRecord r1, ExpenditureImportRecord r2, int pos)
	{
		// null and blank are the same 
		String v1 = r1.values.get(pos);
		String v2 = r2.values.get(pos);
		if((v1 == null || v1.trim().isEmpty()) &&
		   (v2 == null || v2.trim().isEmpty()))
			return true;
		
		return  v1 != null && v1.equals(v2);
	}
	
	/**
	 * A new row inserts a receipt, unless that receipt already exists or was just inserted, and
	 * then an item tied to it. A live row marked deleted becomes an item delete plus a
	 * deleted_item record. A matched row gets receipt and item updates. Receipt deletes from
	 * deletedReceipts are added last.
	 */
	private static void buildExpenditureOperations(Map<String,Long> dbCategoryIds, Map<String,Integer> insertedCategoryIds, ArrayList<ContentProviderOperation> ops)
	{
		for(ExpenditureImportRecord r : currentImportInfo.expenditureRecords) {
			if(r.isNew) {
				String receiptGuid = r.values.get(0);
				if(receiptGuid != null && receiptGuid.trim().isEmpty())
					receiptGuid = null;
				UUID receiptGuidUUID = receiptGuid != null ? UUID.fromString(receiptGuid) : null;
				// No receipt is inserted for a new item of a stored receipt, whose id is in
				// seenReceiptKeys, or for a row an earlier receipt insert marked with
				// placeholderGuid. A blank RECEIPT_ID gets a random UUID.
				if(!currentImportInfo.seenReceiptKeys.contains(r.receiptDbId) && 
					   !placeholderGuid.equals(receiptGuidUUID)) {
					if(receiptGuid == null)
						receiptGuidUUID = UUID.randomUUID();
				
					ReceiptContentValues cv = new ReceiptContentValues();
					cv.putReceiptCurrency(r.currencyId);
					long date = (long)Math.floor(Float.parseFloat(r.values.get(3)));
					cv.putReceiptDate(Util.convertExcelDateToSQLite(date));
					cv.putReceiptGuid2(Util.convertUUIDToByteArray(receiptGuidUUID));
					cv.putImageFileName(r.values.get(12));
					cv.putSeller(r.values.get(2));
					ops.add(ContentProviderOperation.
							newInsert(BraroRexProvider.notify(ReceiptColumns.CONTENT_URI, false)).
							withValues(cv.values()).
							build()
							);
					// rowLimit keeps the index of this receipt insert; the item inserts of this
					// row and of the rows marked below back-reference it.
					currentImportInfo.rowLimit = ops.size() - 1;
					
					// following rows of the same receipt are attached to the receipt inserted above
					for(int i= currentImportInfo.expenditureRecords.indexOf(r) + 1; i < currentImportInfo.expenditureRecords.size(); i++) {
						XlsxSync.ExpenditureImportRecord t = currentImportInfo.expenditureRecords.get(i);
						if(
							(
								(receiptGuid != null && receiptGuid.equals(t.values.get(0))) || 
								(
									receiptGuid == null && (t.values.get(0) == null || t.values.get(0).trim().isEmpty()) &&
									sameValueAt(r, t, 7) && // currencies
									sameValueAt(r, t, 3) && // dates
									sameValueAt(r, t, 2) && // sellers
									sameValueAt(r, t, 12) // receipt images
								)
							)
						) {
							// replace all receiptGuids with placeholder
							t.values.put(0, placeholderGuid.toString()) ;
						} else
							break;
						
					}
				} 
				
				ContentProviderOperation.Builder b = ContentProviderOperation.
					newInsert(BraroRexProvider.notify(ReceiptItemColumns.CONTENT_URI, false));
				String itemGuid = r.values.get(1);
				// A missing ITEM_ID gets a random UUID.
				b.withValue("item_guid", Util.convertUUIDToByteArray(itemGuid != null ? UUID.fromString(itemGuid) : UUID.randomUUID()));
				// A known receiptDbId is used directly; otherwise the receipt id comes from the
				// insert at rowLimit.
				if(r.receiptDbId != -1)
					b.withValue("receipt_id", r.receiptDbId);
				else
					b.withValueBackReference("receipt_id", currentImportInfo.rowLimit);
				
				// The category is either a stored id or a back-reference to the insert queued by
				// buildCategoryOperations or buildMissingCategoryOperations.
				String categoryName = r.values.get(4);
				if(categoryName != null && !categoryName.isEmpty()) {
					String _categoryKey = categoryName.toUpperCase();
					Long dbCategoryId = dbCategoryIds.get(_categoryKey);
					if(dbCategoryId != null)
						b.withValue("category", dbCategoryId);
					else
						b.withValueBackReference("category", insertedCategoryIds.get(_categoryKey));
					
				}
				b.withValue("item_name", r.values.get(6));
				b.withValue("tags", r.values.get(5));
				// Amounts are passed as the sheet's text.
				b.withValue("item_price", r.values.get(8));
				b.withValue("item_amount", r.values.get(9));
				b.withValue("item_cost", r.values.get(10));
				b.withValue("item_discount", r.values.get(11));
				// Imported items count as already exported, so the next export's flag update does
				// not select them.
				b.withValue("item_exported", 1);
				ops.add(b.build());

			} else if(r.requiresDeletion && !r.isDeletedInDB) {
				// A row without a stored receipt, unknown to the database, gets only the
				// deleted_item record.
				if(r.receiptDbId != -1)
					ops.add(ContentProviderOperation.newDelete(BraroRexProvider.notify(ReceiptItemColumns.CONTENT_URI, false))
						.withSelection(ReceiptItemColumns._ID + "=?", new String[] { "" + r.itemDbId })
						.build());
				
				UUID receiptGuid = UUID.fromString(r.values.get(0));
				UUID itemGuid    = UUID.fromString(r.values.get(1));
				// The deleted_item record makes the next export list the item as '<DELETED>' and
				// lets a later import match it as already deleted.
				ops.add(
					ContentProviderOperation.newInsert(BraroRexProvider.notify(DeletedItemColumns.CONTENT_URI, false)).
					withValue("receipt_guid", Util.convertUUIDToByteArray(receiptGuid)).
					withValue("item_guid", Util.convertUUIDToByteArray(itemGuid)).
					withValue("receipt_date", Util.convertExcelDateToSQLite((long)Math.floor(Float.parseFloat(r.values.get(3))))).
					build()
					);
			} else {
				// Every changed row of a receipt issues its own receipt update, and the receipt id
				// is added to seenReceiptKeys.
				if(r.isReceiptChanged) {
					ReceiptContentValues cv = new ReceiptContentValues();
					cv.putReceiptCurrency(Currency.getCurrency(r.values.get(7), false).rowId);
					long date = (long)Math.floor(Float.parseFloat(r.values.get(3)));
					cv.putReceiptDate(Util.convertExcelDateToSQLite(date));
					cv.putImageFileName(r.values.get(12));
					cv.putSeller(r.values.get(2));
					ops.add(
						ContentProviderOperation.newUpdate(BraroRexProvider.notify(ReceiptColumns.CONTENT_URI, false)).
						withSelection(ReceiptColumns._ID + "=?", new String[] { Long.toString(r.receiptDbId) }).
						withValues(cv.values()).
						build()
						);
					currentImportInfo.seenReceiptKeys.add(r.receiptDbId);
				}
				if(r.isItemChanged) {
					ReceiptItemContentValues cv = new ReceiptItemContentValues();

					// A locked receipt on either side keeps the stored name, so the mask never
					// overwrites it.
					if(!r.isStoredReceiptLocked && !r.isImportReceiptLocked)
						cv.putItemName(r.values.get(6));
					cv.values().put("item_price", r.values.get(8));
					cv.values().put("item_amount", r.values.get(9));
					cv.values().put("item_cost", r.values.get(10));
					cv.values().put("item_discount", r.values.get(11));
					cv.putTags(r.values.get(5));

					ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(BraroRexProvider.notify(ReceiptItemColumns.CONTENT_URI, false)).
						withSelection(ReceiptItemColumns._ID + "=?", new String[] { Long.toString(r.itemDbId) });
					b.withValues(cv.values());
					
					String categoryName = r.values.get(4);
					if(categoryName != null && !categoryName.isEmpty()) {
						String _categoryKey = categoryName.toUpperCase();
						Long dbCategoryId = dbCategoryIds.get(_categoryKey);
						if(dbCategoryId != null)
							b.withValue("category", dbCategoryId);
						else
							b.withValueBackReference("category", insertedCategoryIds.get(_categoryKey));
					} else {
						// A blank CATEGORY clears the item's category.
						b.withValue("category", null);
					}
					ops.add(b.build());
				}
			}
		}
		
		buildDeleteReceiptOperations(ops);
	}
	
	/**
	 * Deletes each receipt that parseExpenditureSheet found emptied by this import; these
	 * operations come after the item deletes in the batch.
	 */
	private static void buildDeleteReceiptOperations(ArrayList<ContentProviderOperation> ops)
	{
		for(Long l : currentImportInfo.deletedReceipts)
			ops.add(ContentProviderOperation.newDelete(BraroRexProvider.notify(ReceiptColumns.CONTENT_URI, false))
				.withSelection(ReceiptColumns._ID + "=?", new String[] { "" + l })
				.build());
	}
	
	/**
	 * Every commodity record gets an insert, or an update by stored row id, unchanged records
	 * included; each operation writes the name and the category, and a null category clears it.
	 */
	private static void buildCommodityOperations(Map<String,Long> dbCategoryIds, Map<String,Integer> insertedCategoryIds, ArrayList<ContentProviderOperation> ops)
	{
		for(CommodityImportRecord r : currentImportInfo.commodityRecords) {
			ContentProviderOperation.Builder b;
			if(r.isNew) {
				b = ContentProviderOperation.
						newInsert(BraroRexProvider.notify(CommodityColumns.CONTENT_URI, false));
			} else {
				b = ContentProviderOperation.newUpdate(BraroRexProvider.notify(CommodityColumns.CONTENT_URI, false)).
					withSelection(CommodityColumns._ID + "=?", new String[] { Long.toString(r.dbId) });
			}
			b.withValue("commodity", r.values.get(0));
			
			String categoryName = r.values.get(1);
			if(categoryName != null && !categoryName.isEmpty()) {
				String _categoryKey = categoryName.toUpperCase();
				Long dbCategoryId = dbCategoryIds.get(_categoryKey);
				if(dbCategoryId != null)
					b.withValue("category", dbCategoryId);
				else
					b.withValueBackReference("category", insertedCategoryIds.get(_categoryKey));
			} else {
				b.withValue("category", null);
			}
			
			ops.add(b.build());
		}
	}


	/**
	 * onReadFileCompleted fires at the end of readFromFile and onImportFileCompleted at the end of
	 * importToDB, whether or not they succeeded.
	 */
	public interface SyncListener {
		void onReadFileCompleted();
		void onImportFileCompleted();
	}

	/**
	 * values holds the trimmed sheet values keyed by expenditureColumns index. receiptDbId and
	 * itemDbId stay -1 until the row is matched to a stored item or receipt. isNew starts true and
	 * is cleared when a match or a deletion is found.
	 */
	public static class ExpenditureImportRecord {
		public final Map<Integer,String> values = new HashMap<Integer,String>();
		public long currencyId;
		public long receiptDbId = -1;
		public long itemDbId = -1;
		public boolean isNew = true, isDeletedInDB, isReceiptChanged, isItemChanged, requiresDeletion, isImportReceiptLocked, isStoredReceiptLocked;
	}

	/**
	 * A category row from the sheet. isChanged reports only a parent change, since that is the
	 * only difference parseCategorySheet checks.
	 */
	public static class CategoryImportRecord {
		public String categoryName;
		public CategoryImportRecord parentRecord;
		public Integer color;
		public Long dbId;
		public boolean isNew, isParentChanged;

		public boolean isChanged() { return isParentChanged; }
	}

	/**
	 * values uses index 0 for COMMODITY and 1 for CATEGORY; dbId is the stored row id when the
	 * commodity already exists.
	 */
	public static class CommodityImportRecord {
		public final Map<Integer,String> values = new HashMap<Integer,String>();
		public long dbId;
		public boolean isNew, isChanged;
	}

	/**
	 * One label of an alias row. isNew is set when no stored label matches ignoring case, and
	 * isChanged when the stored alias differs.
	 */
	public static class SellerImportRecord {
		public String alias, label;
		public boolean isNew, isChanged;
	}

	/**
	 * What readFromFile found in a file: the records of each sheet compared with the database, a
	 * per-sheet error, which sheets to import and which are already imported.
	 */
	public static class ImportInfo {
		public Uri fileUri;
		public String error, expendituresError, categoriesError, commoditiesError, sellersError;
		public final List<ExpenditureImportRecord> expenditureRecords = new ArrayList<ExpenditureImportRecord>();
		public final List<CategoryImportRecord> categoryRecords = new ArrayList<CategoryImportRecord>();
		public final List<CommodityImportRecord> commodityRecords = new ArrayList<CommodityImportRecord>();
		public final List<SellerImportRecord> sellerRecords = new ArrayList<SellerImportRecord>();
		public final List<Long> deletedReceipts = new ArrayList<Long>();
		/**
		 * Receipt ids that must not get a receipt insert: stored receipts named by new rows, and
		 * receipts updated in this batch.
		 */
		final Set<Long> seenReceiptKeys = new HashSet<Long>();
		/**
		 * Index in the current batch of the last receipt insert, read by the item inserts that
		 * follow it.
		 */
		int rowLimit;
		/**
		 * The import flags say a sheet has something to write; the Imported flags say it has been
		 * written.
		 */
		public boolean importExpenditures, importCategories, importCommodities, importSellers;
		public boolean expendituresImported, categoriesImported, commoditiesImported, sellersImported;

		/**
		 * A deletion counts only when the item is not already deleted in the database.
		 */
		public boolean hasExpendituresToImport() {
			for(ExpenditureImportRecord r : expenditureRecords)
				if(r.isNew || r.isReceiptChanged || r.isItemChanged || (r.requiresDeletion && !r.isDeletedInDB))
					return true;
			return false;
		}

		public boolean hasCategoriesToImport() {
			for(CategoryImportRecord r : categoryRecords)
				if(r.isNew || r.isChanged())
					return true;
			return false;
		}

		public boolean hasCommoditiesToImport() {
			for(CommodityImportRecord r : commodityRecords)
				if(r.isNew || r.isChanged)
					return true;
			return false;
		}

		public boolean hasSellersToImport() {
			for(SellerImportRecord r : sellerRecords)
				if(r.isNew || r.isChanged)
					return true;
			return false;
		}

		/**
		 * True when some sheet still has data to write and has not been imported yet.
		 */
		public boolean hasDataToImport() {
			return (importExpenditures && !expendituresImported) || (importCategories && !categoriesImported)
					|| (importCommodities && !commoditiesImported) || (importSellers && !sellersImported);
		}
	}
}
