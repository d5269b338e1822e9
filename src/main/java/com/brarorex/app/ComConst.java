/*
 * Holds app-wide constants shared between screens: preference names and keys, request codes,
 * result codes and intent extra keys. Request and result codes identify which screen is answering
 * and how. CategorySelectorActivity, for example, reads EXTRA_RECEIPT_UUID and EXTRA_ITEM_UUID and
 * answers with RESULT_CATEGORY_SELECTED plus EXTRA_CATEGORY_NAME. The package-private constructor
 * keeps code outside the package from creating instances.
 */
package com.brarorex.app;

public class ComConst {
    /**
     * Preference names; the PREF_KEY_ and PREF_ constants further down are key strings within
     * them.
     */
    public static final String PREF = "preference";

    public static final String PREF_INTERNAL = "preference_internal";

    /**
     * Request codes must stay distinct from each other. They run from 1 to 11, with EDIT_PRODUCT
     * (8) listed before SELECT_SELLER_ALIAS (7).
     */
    public static final int REQUEST_TAKE_PHOTO = 1;
    public static final int REQUEST_GET_IMAGE_FROM_GALLERY = 2;
    public static final int REQUEST_NEXT_ACTION = 3;
    public static final int REQUEST_CONFIRM_RECEIPTS = 4;
    public static final int REQUEST_SELECT_CATEGORY = 5;
    public static final int REQUEST_GET_FILE_FOR_IMPORT = 6;
    public static final int REQUEST_EDIT_PRODUCT = 8;
    public static final int REQUEST_SELECT_SELLER_ALIAS = 7;
    public static final int REQUEST_EDIT_RECEIPT = 9;
    public static final int REQUEST_EDIT_CATEGORY = 10;
    public static final int REQUEST_EDIT_RECEIPT_ITEM = 11;

    /**
     * Result codes are a separate set from request codes, so values may repeat between the two
     * groups. All are 1 or more, so none collides with Activity.RESULT_CANCELED (0) or RESULT_OK
     * (-1).
     */
    public static final int RESULT_START_RECOGNITION = 1;
    public static final int RESULT_RETAKE_PHOTO = 2;
    public static final int RESULT_TAKE_NEXT_FROM_LONG_RECEIPT = 3;
    public static final int RESULT_RECOGNIZED = 4;
    public static final int RESULT_RECOGNIZE_PROGRESS = 5;
    public static final int RESULT_RECEIPT_SAVED = 6;
    public static final int RESULT_RECEIPT_DELETED = 7;
    public static final int RESULT_CATEGORY_SELECTED = 8;

    /**
     * Extra keys carry the package name as a prefix to keep them unique across intents. The
     * strings behind EXTRA_IMAGE_FILE_URI_STRING and EXTRA_IMAGES_NUMBER differ from the constant
     * names, so match on the constants rather than the text.
     */
    public static final String EXTRA_RECEIPT_UUID = "com.brarorex.app.RECEIPT_UUID";
    public static final String EXTRA_ITEM_UUID = "com.brarorex.app.RECEIPT_ITEM_UUID";
    public static final String EXTRA_PRODUCT_NAME = "com.brarorex.app.PRODUCT_NAME";
    public static final String EXTRA_CATEGORY_ID = "com.brarorex.app.CATEGORY_ID";
    public static final String EXTRA_CATEGORY_NAME = "com.brarorex.app.CATEGORY_NAME";
    public static final String EXTRA_RECEIPT_ROW_ID = "com.brarorex.app.RECEIPT_ROW_ID";
    public static final String EXTRA_PERIOD = "com.brarorex.app.PERIOD";
    public static final String EXTRA_PROGRESS = "com.brarorex.app.PROGRESS";
    public static final String EXTRA_SHOW_RATES = "com.brarorex.app.SHOW_RATES";
    public static final String EXTRA_RECEIVER = "com.brarorex.app.RECEIVER";
    public static final String EXTRA_SHOW_RECEIPT_IMAGE = "com.brarorex.app.SHOW_RECEIPT_IMAGE";
    public static final String EXTRA_IMAGE_FILE_URI_STRING = "com.brarorex.app.IMAGE_FILE_PATH";
    public static final String EXTRA_IMAGES_NUMBER = "com.brarorex.app.PICS_NUMBER";
    public static final String EXTRA_IMAGE_WIDTH = "com.brarorex.app.IMAGE_WIDTH";
    public static final String EXTRA_IMAGE_HEIGHT = "com.brarorex.app.IMAGE_HEIGHT";
    public static final String EXTRA_RECOGNITION_QUALITY_INFO = "com.brarorex.app.RECOGNITION_QUALITY_INFO";
    public static final String EXTRA_SELLER_NAME = "com.brarorex.app.SELLER_NAME";

    /**
     * Preference keys; reads and writes must use these exact strings for a setting to land under
     * one key.
     */
    public static final String PREF_STACKED_FREQ = "pref_key_stacked_freq";
    public static final String PREF_PIE_MEASURE = "pref_key_pie_measure";
    public static final String PREF_PIE_PERIOD = "pref_key_pie_period";
    public static final String PREF_KEY_RATE_SOURCE = "pref_key_exchange_rate_source";
    public static final String PREF_KEY_ALLOW_USAGE_SENDING = "pref_key_allow_usage_sending";
    public static final String PREF_KEY_AUTOLOAD_RATES_WIFI = "pref_key_autoload_rates_wifi";
    public static final String PREF_KEY_AUTOLOAD_RATES_ANY_NETWORK = "pref_key_autoload_rates_any_network";
    public static final String PREF_KEY_MAIN_CURRENCY = "pref_key_default_currency";
    public static final String PREF_KEY_SELECTED_CURRENCIES = "pref_key_selected_currencies";
    public static final String PREF_SHOW_RCOMMON_HELP = "pref_show_rcommon_help";
    public static final String PREF_SHOW_IMAGE_HELP = "pref_show_image_help";
    public static final String PREF_KEY_SEARCH_FOR_INTEGER_SUM_VALUES = "pref_key_search_for_integer_sum_values";



    public static final String FILE_URIS = "file_uris";

    static String sharedValue = "FL-7Nax\\8knmKnjSnxWBx/pWqEOWFiH-HSQ7Z/+46+ZqmMIFT2x2\\GvhmmgFk-6OI/ujeIYdhcbZnBHsN8ZlgE/eVBaKNoLMAJYlH8X2ES0g1\\cHXkMNo1L8Io-Slxz4i6Noeo0g";



    String instanceValue  = "XES:MIIBCgKCAQEAjLO+IvMsOV96+uoC2EcZrsFOKN4gw4Bj8bF71zRaVElgq1SPJL29enHO9KD7J0TxzSpNhDr8kJOgZgWGvLGKmKt51abUqyFbQ3acb5";

    /**
     * Package-private, so only code in com.brarorex.app can create an instance.
     */
    ComConst() {}
}
