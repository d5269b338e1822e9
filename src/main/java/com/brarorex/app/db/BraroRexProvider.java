/*
 * Exposes eleven SQLite tables (categories, commodities, currencies and rates, deleted items,
 * pictures to process, purchases, receipts and their items, recognitions, seller aliases) as
 * content URIs under one authority. Every public entry point first runs the URI through
 * resolveQuery, which picks the table, default order and effective selection, then runs the
 * matching call on the shared DBHelper database. Writes notify observers of the URI unless the
 * caller opted out with the QUERY_NOTIFY parameter. Batches and bulk inserts run inside one
 * database transaction.
 */
package com.brarorex.app.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.brarorex.app.db.category.CategoryColumns;
import com.brarorex.app.db.commodity.CommodityColumns;
import com.brarorex.app.db.currency.CurrencyColumns;
import com.brarorex.app.db.currencyrate.CurrencyRateColumns;
import com.brarorex.app.db.deleteditem.DeletedItemColumns;
import com.brarorex.app.db.picstoprocess.PicsToProcessColumns;
import com.brarorex.app.db.purchase.PurchaseColumns;
import com.brarorex.app.db.receipt.ReceiptColumns;
import com.brarorex.app.db.receiptitem.ReceiptItemColumns;
import com.brarorex.app.db.recognition.RecognitionColumns;
import com.brarorex.app.db.selleralias.SellerAliasColumns;

import java.util.ArrayList;
import java.util.HashSet;

import org.sqlite.database.sqlite.SQLiteDatabase;

import unnamed.ReceiptTextFields;

/**
 * Implementation of ContentProvider according to the BraroRex configuration.
 */
public class BraroRexProvider extends ContentProvider {
	private static final String TAG = BraroRexProvider.class.getSimpleName();

	/**
	 * Set once in onCreate and reused by every call; it comes from DBHelper.getInstance, so each
	 * call works through the helper that method returns.
	 */
	protected DBHelper mDBHelper;
	/**
	 * Codes come in pairs per table: an even code matches the whole table and the next odd code
	 * matches a single row by numeric id. For example, receipt maps to 14 and receipt/# to 15.
	 * resolveQuery and getType both rely on this pairing.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URI_MATCHER.addURI("com.brarorex.provider", "category", 0);
		URI_MATCHER.addURI("com.brarorex.provider", "category/#", 1);
		URI_MATCHER.addURI("com.brarorex.provider", "commodity", 2);
		URI_MATCHER.addURI("com.brarorex.provider", "commodity/#", 3);
		URI_MATCHER.addURI("com.brarorex.provider", "currency", 4);
		URI_MATCHER.addURI("com.brarorex.provider", "currency/#", 5);
		URI_MATCHER.addURI("com.brarorex.provider", "currency_rate", 6);
		URI_MATCHER.addURI("com.brarorex.provider", "currency_rate/#", 7);
		URI_MATCHER.addURI("com.brarorex.provider", "deleted_item", 8);
		URI_MATCHER.addURI("com.brarorex.provider", "deleted_item/#", 9);
		URI_MATCHER.addURI("com.brarorex.provider", "pics_to_process", 10);
		URI_MATCHER.addURI("com.brarorex.provider", "pics_to_process/#", 11);
		URI_MATCHER.addURI("com.brarorex.provider", "purchase", 12);
		URI_MATCHER.addURI("com.brarorex.provider", "purchase/#", 13);
		URI_MATCHER.addURI("com.brarorex.provider", "receipt", 14);
		URI_MATCHER.addURI("com.brarorex.provider", "receipt/#", 15);
		URI_MATCHER.addURI("com.brarorex.provider", "receipt_item", 16);
		URI_MATCHER.addURI("com.brarorex.provider", "receipt_item/#", 17);
		URI_MATCHER.addURI("com.brarorex.provider", "recognition", 18);
		URI_MATCHER.addURI("com.brarorex.provider", "recognition/#", 19);
		URI_MATCHER.addURI("com.brarorex.provider", "seller_alias", 20);
		URI_MATCHER.addURI("com.brarorex.provider", "seller_alias/#", 21);
	}

	@Override
	public boolean onCreate() {
		// Opening is deferred: only the helper is fetched here, and each operation asks it for a
		// readable or writable database when it runs. Returning true reports that the provider
		// loaded.
		mDBHelper = DBHelper.getInstance(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		// A URI that matches no pattern yields NO_MATCH, hits no case and leaves the result null.
		switch (URI_MATCHER.match(uri)) {
			case 0: type = "vnd.android.cursor.dir/category"; break;
			case 1: type = "vnd.android.cursor.item/category"; break;
			case 2: type = "vnd.android.cursor.dir/commodity"; break;
			case 3: type = "vnd.android.cursor.item/commodity"; break;
			case 4: type = "vnd.android.cursor.dir/currency"; break;
			case 5: type = "vnd.android.cursor.item/currency"; break;
			case 6: type = "vnd.android.cursor.dir/currency_rate"; break;
			case 7: type = "vnd.android.cursor.item/currency_rate"; break;
			case 8: type = "vnd.android.cursor.dir/deleted_item"; break;
			case 9: type = "vnd.android.cursor.item/deleted_item"; break;
			case 10: type = "vnd.android.cursor.dir/pics_to_process"; break;
			case 11: type = "vnd.android.cursor.item/pics_to_process"; break;
			case 12: type = "vnd.android.cursor.dir/purchase"; break;
			case 13: type = "vnd.android.cursor.item/purchase"; break;
			case 14: type = "vnd.android.cursor.dir/receipt"; break;
			case 15: type = "vnd.android.cursor.item/receipt"; break;
			case 16: type = "vnd.android.cursor.dir/receipt_item"; break;
			case 17: type = "vnd.android.cursor.item/receipt_item"; break;
			case 18: type = "vnd.android.cursor.dir/recognition"; break;
			case 19: type = "vnd.android.cursor.item/recognition"; break;
			case 20: type = "vnd.android.cursor.dir/seller_alias"; break;
			case 21: type = "vnd.android.cursor.item/seller_alias"; break;
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the table name is used; a null selection is passed, and an id in the URI path is
		// not applied to the inserted row.
		String tableName = resolveQuery(uri, null).tableName;
		SQLiteDatabase database = mDBHelper.getWritableDatabase();
		long rowId = database.insertOrThrow(tableName, null, values);
		Uri insertedItemUri = null;
		if (rowId != -1) {
			if (rowId != -1) {
				String notifyParamValue = uri.getQueryParameter(QUERY_NOTIFY);
				// Notification is on by default: it is skipped only when QUERY_NOTIFY is present
				// with a value other than "true", as notify(uri, false) produces.
				if (notifyParamValue == null || "true".equals(notifyParamValue)) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
			}
			insertedItemUri = uri.buildUpon().appendEncodedPath(String.valueOf(rowId)).build();
		}
		return insertedItemUri;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String tableName = resolveQuery(uri, null).tableName;
		SQLiteDatabase database = mDBHelper.getWritableDatabase();
		int insertsCount = 0;
		// All rows go through one transaction, so a call that ends in endTransaction without
		// setTransactionSuccessful keeps none of them.
		database.beginTransaction();

		try {
			int valuesCount = values.length;
			for (int i = 0; i < valuesCount; i++) {
				// Unlike insert, this uses insert rather than insertOrThrow, and a returned -1 is
				// simply left out of the count instead of ending the loop.
				long rowId = database.insert(tableName, null, values[i]);
				// Gives other threads waiting on the database a chance to run between rows. The
				// rows written so far may be committed at that point, so the batch is not
				// guaranteed to land as a single unit.
				database.yieldIfContendedSafely();
				if (rowId != -1) {
					insertsCount++;
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		// Observers are told only when at least one row was written; an empty array returns 0
		// without a notification.
		if (insertsCount != 0) {
			String notifyParamValue = uri.getQueryParameter(QUERY_NOTIFY);
			if (notifyParamValue == null || "true".equals(notifyParamValue)) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		return insertsCount;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// For an item URI the returned selection already restricts rows to that id, ANDed with the
		// caller's selection. The caller's selectionArgs are passed through unchanged and still
		// bind to the caller's placeholders.
		ReceiptTextFields textFields = resolveQuery(uri, selection);
		SQLiteDatabase database = mDBHelper.getWritableDatabase();
		int updatedRowsCount = database.update(textFields.tableName, values, textFields.selection,
				selectionArgs);
		
		// A call that changes no rows sends no notification.
		if (updatedRowsCount != 0) {
			String notifyParamValue = uri.getQueryParameter(QUERY_NOTIFY);
			if (notifyParamValue == null || "true".equals(notifyParamValue)) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		return updatedRowsCount;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		ReceiptTextFields textFields = resolveQuery(uri, selection);
		SQLiteDatabase database = mDBHelper.getWritableDatabase();
		int deletedRowsCount = database.delete(textFields.tableName, textFields.selection, selectionArgs);
		
		if (deletedRowsCount != 0) {
			String notifyParamValue = uri.getQueryParameter(QUERY_NOTIFY);
			if (notifyParamValue == null || "true".equals(notifyParamValue)) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}

		return deletedRowsCount;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The group-by clause travels as a URI query parameter, added by groupBy(), because
		// query() has no group-by argument. It stays null when the parameter is absent.
		String groupBy = uri.getQueryParameter(QUERY_GROUP_BY);
		ReceiptTextFields textFields = resolveQuery(uri, selection);
		
		// The caller's projection array is modified in place.
		if (projection != null) {
			int length = projection.length;
			for (int i = 0; i < length; i++) {
				final String column = projection[i];
				if (column.equals(BaseColumns._ID)) {
					// Qualifies a bare _id with the table name so it would stay unambiguous if
					// tablesWithJoins held a join. For example, "_id" on receipt becomes
					// "receipt._id AS _id", and the cursor still exposes the column as _id.
					projection[i] = textFields.tableName + "." + BaseColumns._ID + " AS " + BaseColumns._ID;
				}
			}
		}
		
		SQLiteDatabase database = mDBHelper.getReadableDatabase();
		Cursor cursor = database.query(textFields.tablesWithJoins,
				projection,
				textFields.selection,
				selectionArgs,
				groupBy, null,
				sortOrder != null ? sortOrder : textFields.orderBy);
		// Registers the cursor for change notices on the request URI, so the notifyChange calls in
		// the write methods can prompt observers to reload.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		return cursor;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		final int numOperations = operations.size();
		// The set removes duplicates, so ten operations on the same URI produce one notification.
		final HashSet<Uri> urisToNotify = new HashSet<Uri>(numOperations);
		for (ContentProviderOperation operation : operations) {
			Uri affectedUri = operation.getUri();
			urisToNotify.add(affectedUri);
		}
		
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Each result is stored before the next operation is applied, and the array is handed
			// to apply so that later operations can use back references to values from earlier
			// results.
			final ContentProviderResult[] results = new ContentProviderResult[operations.size()];
			int i = 0;
			for (ContentProviderOperation operation : operations) {
				results[i] = operation.apply(this, results, i);
				// Yields only where the operation itself allows it, which lets callers mark safe
				// points between related groups of operations.
				if (operation.isYieldAllowed()) {
					db.yieldIfContendedSafely();
				}
				i++;
			}

			db.setTransactionSuccessful();

			// Each distinct URI is notified once, after success is marked and before
			// endTransaction commits. The QUERY_NOTIFY parameter is not consulted on this path.
			for (Uri uri : urisToNotify) {
				getContext().getContentResolver().notifyChange(uri, null);
			}

			return results;

		} finally {
			// If any operation throws, success was never marked, so this rolls back everything in
			// the batch.
			db.endTransaction();
		}
	}

	/**
	 * Works in two passes: the first switch maps the code pair to a table name and default order,
	 * and the second extracts the id for odd codes. An unknown URI throws
	 * IllegalArgumentException, which in turn makes every public method except getType fail on it.
	 */
	private static ReceiptTextFields resolveQuery(Uri uri, String selection) {
		ReceiptTextFields textFields = new ReceiptTextFields();
		String idReference = null;

		int match = URI_MATCHER.match(uri);
		switch (match) {
			case 0: case 1:
				textFields.tableName = "category";
				textFields.tablesWithJoins = "category";
				textFields.orderBy = CategoryColumns.DEFAULT_ORDER;
				break;
			case 2: case 3:
				textFields.tableName = "commodity";
				textFields.tablesWithJoins = "commodity";
				textFields.orderBy = CommodityColumns.DEFAULT_ORDER;
				break;
			case 4: case 5:
				textFields.tableName = "currency";
				textFields.tablesWithJoins = "currency";
				textFields.orderBy = CurrencyColumns.DEFAULT_ORDER;
				break;
			case 6: case 7:
				textFields.tableName = "currency_rate";
				textFields.tablesWithJoins = "currency_rate";
				textFields.orderBy = CurrencyRateColumns.DEFAULT_ORDER;
				break;
			case 8: case 9:
				textFields.tableName = "deleted_item";
				textFields.tablesWithJoins = "deleted_item";
				textFields.orderBy = DeletedItemColumns.DEFAULT_ORDER;
				break;
			case 10: case 11:
				textFields.tableName = "pics_to_process";
				textFields.tablesWithJoins = "pics_to_process";
				textFields.orderBy = PicsToProcessColumns.DEFAULT_ORDER;
				break;
			case 12: case 13:
				textFields.tableName = "purchase";
				textFields.tablesWithJoins = "purchase";
				textFields.orderBy = PurchaseColumns.DEFAULT_ORDER;
				break;
			case 14: case 15:
				textFields.tableName = "receipt";
				textFields.tablesWithJoins = "receipt";
				textFields.orderBy = ReceiptColumns.DEFAULT_ORDER;
				break;
			case 16: case 17:
				textFields.tableName = "receipt_item";
				textFields.tablesWithJoins = "receipt_item";
				textFields.orderBy = ReceiptItemColumns.DEFAULT_ORDER;
				break;
			case 18: case 19:
				textFields.tableName = "recognition";
				textFields.tablesWithJoins = "recognition";
				textFields.orderBy = RecognitionColumns.DEFAULT_ORDER;
				break;
			case 20: case 21:
				textFields.tableName = "seller_alias";
				textFields.tablesWithJoins = "seller_alias";
				textFields.orderBy = SellerAliasColumns.DEFAULT_ORDER;
				break;
			default:
				throw new IllegalArgumentException("The uri '" + uri + "' is not supported by this ContentProvider");
		}

		switch (match) {
			case 1: case 3: case 5: case 7: case 9: case 11: case 13: case 15: case 17: case 19: case 21: {
					// The # pattern matches only digits, so the id is numeric text that is placed
					// directly into the SQL.
					idReference = uri.getLastPathSegment();
				}
				break;
		}

		if (idReference != null) {
			if (selection != null) {
				// For example, receipt/42 with selection "total > ?" yields "receipt._id=42 and
				// (total > ?)". The parentheses keep an OR inside the caller's selection from
				// escaping the id filter.
				textFields.selection = textFields.tableName + "._id=" + idReference + " and (" + selection + ")";
			} else {
				textFields.selection = textFields.tableName + "._id=" + idReference;
			}
		} else {
			// On a whole-table URI the caller's selection is used as is, and null selects every
			// row.
			textFields.selection = selection;
		}
		return textFields;
	}

	public static final String QUERY_GROUP_BY = "QUERY_GROUP_BY";

	public static Uri groupBy(Uri uri, String groupByExpression) {
		// Only query() reads this parameter; it is ignored on writes.
		return uri.buildUpon().appendQueryParameter(QUERY_GROUP_BY, groupByExpression).build();
	}

	public static final String QUERY_NOTIFY = "QUERY_NOTIFY";

	public static Uri notify(Uri uri, boolean enabled) {
		// Passing false suppresses notifications from insert, bulkInsert, update and delete; true
		// gives the same result as omitting the parameter.
		return uri.buildUpon().appendQueryParameter(QUERY_NOTIFY, String.valueOf(enabled)).build();
	}

	/**
	 * Must stay identical to the authority registered with URI_MATCHER above, or URIs built from
	 * it will not match and resolveQuery will throw.
	 */
	public static final String AUTHORITY = "com.brarorex.provider";
	public static final String CONTENT_URI_BASE = "content://com.brarorex.provider";

}
