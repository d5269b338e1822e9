/*
 * Opens one shared SQLite database file through the org.sqlite.database bindings. onCreate creates
 * all eleven tables between the pre-create and post-create callbacks. onOpen turns on foreign key
 * enforcement for writable connections, and upgrades are passed to DBHelperCallbacks.
 */
package com.brarorex.app.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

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

import org.sqlite.database.DatabaseErrorHandler;
import org.sqlite.database.DefaultDatabaseErrorHandler;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

/**
 * Creates and opens the app's SQLite database.
 *
 * On API &gt;= 11 a DatabaseErrorHandler is used to handle database corruption.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = DBHelper.class.getSimpleName();
    /**
     * File name of the database within the app's database directory.
     */
    public static final String DATABASE_FILE_NAME = "brarorex.db";
    private static DBHelper instance;
    private final Context context;
    private final DBHelperCallbacks callbacks;

    /**
     * Returns the one shared helper. The first call fixes the context and the error handler for
     * the life of the process, and later calls ignore their context argument.
     */
    public static DBHelper getInstance(Context context) {
        if (instance == null) {
            // Use application context, which will ensure that you
            // don't accidentally leak an Activity's context.
            context = context.getApplicationContext();
            // On API levels below 11, the constructor without an error handler is used.
            if (Build.VERSION.SDK_INT < 11)
                instance = new DBHelper(context, DATABASE_FILE_NAME);
            else
                instance = new DBHelper(context, DATABASE_FILE_NAME, new DefaultDatabaseErrorHandler());
        }
        return instance;
    }

    private DBHelper(Context context, String name) {
        // Schema version 1 with no cursor factory. Raising this number is what makes onUpgrade run
        // for database files that already exist.
        super(context, name, null, 1);
        this.context = context;
        this.callbacks = new DBHelperCallbacks();
    }

    @TargetApi(11)
    private DBHelper(Context context, String name, DatabaseErrorHandler errorHandler) {
        super(context, name, null, 1, errorHandler);
        this.context = context;
        this.callbacks = new DBHelperCallbacks();
    }

    /**
     * IF NOT EXISTS lets the statement run against a file that already has the table without
     * failing. Each primary key name comes from the matching Columns class.
     */
    private static final String CREATE_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS category ( " + CategoryColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, category_name TEXT, category_parent INTEGER, category_color INTEGER  );";

    private static final String CREATE_COMMODITY_TABLE = "CREATE TABLE IF NOT EXISTS commodity ( " + CommodityColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, commodity TEXT, category INTEGER  );";

    private static final String CREATE_CURRENCY_TABLE = "CREATE TABLE IF NOT EXISTS currency ( " + CurrencyColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, currency_code3 TEXT, currency_descr TEXT, enabled INTEGER, preset INTEGER  );";

    /**
     * The valued currency, the measure currency and the exchange date are required; the rate and
     * its source may be null.
     */
    private static final String CREATE_CURRENCY_RATE_TABLE = "CREATE TABLE IF NOT EXISTS currency_rate ( " + CurrencyRateColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, currency_valued INTEGER NOT NULL, currency_measure INTEGER NOT NULL, exchange_date INTEGER NOT NULL, exchange_rate REAL, exchange_rate_source INTEGER  );";

    private static final String CREATE_DELETED_ITEM_TABLE = "CREATE TABLE IF NOT EXISTS deleted_item ( " + DeletedItemColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, item_guid BLOB, receipt_guid BLOB, receipt_date INTEGER  );";

    /**
     * receipt_id, file_uri, position and added_time are NOT NULL. DBUtil.savePicUrisToDB fills all
     * four, and an insert that leaves any of them out is rejected.
     */
    private static final String CREATE_PICS_TO_PROCESS_TABLE = "CREATE TABLE IF NOT EXISTS pics_to_process ( " + PicsToProcessColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, receipt_id BLOB NOT NULL, file_name TEXT, file_uri TEXT NOT NULL, position INTEGER NOT NULL, added_time INTEGER NOT NULL, lattice_id BLOB, lattice BLOB  );";

    private static final String CREATE_PURCHASE_TABLE = "CREATE TABLE IF NOT EXISTS purchase ( " + PurchaseColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, purchase_date INTEGER, payload TEXT, sku TEXT, gp_signature TEXT, order_id TEXT, preconsumed INTEGER, consumed INTEGER, balance INTEGER  );";

    private static final String CREATE_RECEIPT_TABLE = "CREATE TABLE IF NOT EXISTS receipt ( " + ReceiptColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, receipt_guid BLOB, receipt_guid2 BLOB, receipt_date INTEGER, seller TEXT, image_file_name TEXT, receipt_currency INTEGER, locked INTEGER  );";

    /**
     * Here receipt_id is an INTEGER, while pics_to_process and recognition store receipt_id as a
     * BLOB.
     */
    private static final String CREATE_RECEIPT_ITEM_TABLE = "CREATE TABLE IF NOT EXISTS receipt_item ( " + ReceiptItemColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, item_guid BLOB, receipt_id INTEGER, item_name TEXT, item_cost REAL, item_discount REAL, item_price REAL, item_amount REAL, item_pos INTEGER, category INTEGER, tags TEXT, item_exported INTEGER  );";

    private static final String CREATE_RECOGNITION_TABLE = "CREATE TABLE IF NOT EXISTS recognition ( " + RecognitionColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, receipt_id BLOB NOT NULL, recognition_info BLOB, recognition_error TEXT  );";

    private static final String CREATE_SELLER_ALIAS_TABLE = "CREATE TABLE IF NOT EXISTS seller_alias ( " + SellerAliasColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, alias TEXT, label TEXT  );";

    /**
     * Runs once for a database file without a schema version. The post-create callback seeds
     * default currencies, so it has to stay after the currency table is created.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        callbacks.onPreCreate(context, db);
        db.execSQL(CREATE_CATEGORY_TABLE);
        db.execSQL(CREATE_COMMODITY_TABLE);
        db.execSQL(CREATE_CURRENCY_TABLE);
        db.execSQL(CREATE_CURRENCY_RATE_TABLE);
        db.execSQL(CREATE_DELETED_ITEM_TABLE);
        db.execSQL(CREATE_PICS_TO_PROCESS_TABLE);
        db.execSQL(CREATE_PURCHASE_TABLE);
        db.execSQL(CREATE_RECEIPT_TABLE);
        db.execSQL(CREATE_RECEIPT_ITEM_TABLE);
        db.execSQL(CREATE_RECOGNITION_TABLE);
        db.execSQL(CREATE_SELLER_ALIAS_TABLE);
        callbacks.onPostCreate(context, db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Foreign key enforcement is a per-connection SQLite setting, so it is turned on at every
        // open. Read-only connections are skipped.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            if (Build.VERSION.SDK_INT < 16) {
                db.execSQL("PRAGMA foreign_keys=ON;");
            } else {
                db.setForeignKeyConstraintsEnabled(true);
            }
        }
        callbacks.onOpen(context, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Passed straight to DBHelperCallbacks, whose onUpgrade is empty, so an upgrade leaves the
        // schema as it is.
        callbacks.onUpgrade(context, db, oldVersion, newVersion);
    }
}
