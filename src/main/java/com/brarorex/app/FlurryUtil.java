package com.brarorex.app;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage events. No analytics service is used: each event is written to the local log, and only
 * when the user allows usage sending in the settings.
 */
public class FlurryUtil {
    private static final String TAG = "FlurryUtil";

    public static void logEvent(String event) {
        logEvent(event, null);
    }

    public static void logEvent(String event, Map<String, String> params) {
        if (BraroRexApp.mContext.getSharedPreferences("preference", Context.MODE_PRIVATE).getBoolean(ComConst.PREF_KEY_ALLOW_USAGE_SENDING, true))
            Log.i(TAG, params == null ? event : event + " " + params);
    }

    /**
     * The sizes of the user's data, attached to some events.
     */
    public static Map<String, String> getExpendituresMetricsParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Receipts", String.valueOf(count("receipt")));
        params.put("Items", String.valueOf(count("receipt_item")));
        return params;
    }

    private static long count(String table) {
        android.database.Cursor c = com.brarorex.app.db.DBHelper.getInstance(BraroRexApp.mContext)
                .getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }
}
