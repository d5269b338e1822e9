/*
 * Holds table and column name constants for receipt-related tables, grouped by table. Each group
 * implements BaseColumns, which adds the _ID and _COUNT names. The class is marked deprecated, and
 * DBHelper builds its tables from its own literal SQL rather than from these constants.
 */
package com.brarorex.app.db;

import android.provider.BaseColumns;

@Deprecated
public class BraroRexContract {

    /**
     * Names for a table that maps a commodity name to a category.
     */
    public static abstract class CommodityEntry implements BaseColumns {
        public static final String TABLE_NAME = "commodity_category";
        public static final String COLUMN_NAME_COMMODITY = "commodity";
        public static final String COLUMN_NAME_CATEGORY = "category";
    }

    /**
     * Names for the queue of captured pictures. Each row links a file to a receipt id, with its
     * place in the shot sequence, when it was added, and lattice data.
     */
    public static abstract class PicsToProcessEntry implements BaseColumns {
        public static final String TABLE_NAME = "pics_to_process";
        public static final String COLUMN_NAME_RECEIPT = "receipt_id";
        public static final String COLUMN_NAME_FILE_NAME = "file_name";
        public static final String COLUMN_NAME_FILE_URI = "file_uri";
        public static final String COLUMN_NAME_PIC_POS = "position";
        public static final String COLUMN_NAME_ADDED_TIME = "added_time";
        public static final String COLUMN_NAME_LATTICE_ID = "lattice_id";
        public static final String COLUMN_NAME_LATTICE = "lattice";
    }

    /**
     * Names for receipt header columns: date, two guid columns, seller, image file names, sum and
     * currency.
     */
    public static abstract class ReceiptEntry implements BaseColumns {
        public static final String TABLE_NAME = "receipt";
        public static final String COLUMN_NAME_RECEIPT_DATE = "receipt_date";
        public static final String COLUMN_NAME_RECEIPT_GUID = "receipt_guid";
        public static final String COLUMN_NAME_RECEIPT_GUID2 = "receipt_guid2";
        public static final String COLUMN_NAME_SELLER = "seller";
        public static final String COLUMN_NAME_RECEIPT_IMAGE_FILE_NAMES = "image_file_name";
        public static final String COLUMN_NAME_RECEIPT_SUM = "receipt_sum";
        public static final String COLUMN_NAME_RECEIPT_CURRENCY = "receipt_currency";
    }

    /**
     * Names for line items of a receipt, with cost, discount, price, amount, position, category,
     * tags, and removed and exported flags.
     */
    public static abstract class ReceiptItemEntry implements BaseColumns {
        public static final String TABLE_NAME = "receipt_item";
        public static final String COLUMN_NAME_RECEIPT = "receipt_id";
        public static final String COLUMN_NAME_ITEM_GUID = "item_guid";
        public static final String COLUMN_NAME_ITEM_NAME = "item_name";
        public static final String COLUMN_NAME_ITEM_COST = "item_cost";
        public static final String COLUMN_NAME_ITEM_DISCOUNT = "item_discount";
        public static final String COLUMN_NAME_ITEM_PRICE = "item_price";
        public static final String COLUMN_NAME_ITEM_AMOUNT = "item_amount";
        public static final String COLUMN_NAME_ITEM_POS = "item_pos";
        public static final String COLUMN_NAME_ITEM_CATEGORY = "category";
        public static final String COLUMN_NAME_ITEM_REMOVED = "item_removed";
        public static final String COLUMN_NAME_ITEM_EXPORTED = "item_exported";
        public static final String COLUMN_NAME_ITEM_TAGS = "tags";
    }

    /**
     * Names for per-receipt recognition output and error text.
     */
    public static abstract class RecognitionEntry implements BaseColumns {
        public static final String TABLE_NAME = "recognition";
        public static final String COLUMN_NAME_RECEIPT = "receipt_id";
        public static final String COLUMN_NAME_RECOGNITION_INFO = "recognition_info";
        public static final String COLUMN_NAME_RECOGNITION_ERROR = "recognition_error";
    }

    /**
     * Names for tags with an overall usage count and a recent usage count.
     */
    public static abstract class TagEntry implements BaseColumns {
        public static final String TABLE_NAME = "tag";
        public static final String COLUMN_NAME_TAG_NAME = "tag_name";
        public static final String COLUMN_NAME_TAG_USAGE_COUNT_ALL = "tag_usage_count_all";
        public static final String COLUMN_NAME_TAG_USAGE_COUNT_RECENT = "tag_usage_count_recent";
    }

}
