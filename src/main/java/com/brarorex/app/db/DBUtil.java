/*
 * Static helpers for the database. One helper queues a capture session's pictures as
 * pics_to_process rows in a single provider batch. The others read nullable numeric columns from a
 * Cursor as boxed values.
 */
package com.brarorex.app.db;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.ReceiptInfo;
import com.brarorex.app.Util;
import com.brarorex.app.db.picstoprocess.PicsToProcessColumns;
import com.brarorex.app.db.picstoprocess.PicsToProcessContentValues;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Database utility methods.
 */
public class DBUtil {

    /**
     * All URIs of one call share the receipt id of one new ReceiptInfo, and positions follow list
     * order. For example, three URIs give rows at positions 0, 1 and 2 under the same id. A null
     * or empty list writes nothing.
     */
    public static void savePicUrisToDB(Context context, List picUris) {
        if (picUris == null || picUris.isEmpty()) {
            return;
        }
        final ReceiptInfo receiptInfo = new ReceiptInfo();
        ArrayList ops = new ArrayList();
        int pos = 0;
        for (Object uriObj : picUris) {
            final String uri = (String) uriObj;
            final String filePath = Uri.parse(uri).getPath();
            File f = null;
            if (filePath != null) {
                f = new File(filePath);
            }
            // A URI whose path is null still gets a row, with a null file name.
            ops.add(ContentProviderOperation.newInsert(
                            BraroRexProvider.notify(PicsToProcessColumns.CONTENT_URI, false))
                            .withValues(new PicsToProcessContentValues()
                                            .putReceiptId(Util.convertUUIDToByteArray(receiptInfo.receiptId))
                                            .putFileUri(uri)
                                            .putFileName(f != null ? f.getName() : null)
                                            .putPosition(pos++)
                                            .putAddedTime(Calendar.getInstance().getTime())
                                            .values()
                            ).build()
            );
        }
        // Apply the operation to the content provider
        try {
            // The inserts go to the com.brarorex.provider authority as one batch. Failures are
            // printed and shown to the user, not rethrown.
            BraroRexApp.mContext.getContentResolver().applyBatch("com.brarorex.provider", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
            Util.showError(e);
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            Util.showError(e);
        }
        // The new receipt is dropped from the receipts cache once the batch has been applied.
        ReceiptInfo.mReceiptsCache.remove(receiptInfo.receiptId);
    }

    /**
     * Returns null for SQL NULL or when reading fails. The column name must exist in the cursor.
     */
    public static Float getAsFloat(Cursor cursor, String cursorFieldName) {
        final int i = cursor.getColumnIndex(cursorFieldName);
        Float res = null;
        if (!cursor.isNull(i)) {
            try {
                res = cursor.getFloat(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Same as getAsFloat but reads a long; a null result means SQL NULL or a failed read.
     */
    public static Long getAsLong(Cursor cursor, String cursorFieldName) {
        final int i = cursor.getColumnIndex(cursorFieldName);
        Long res = null;
        if (!cursor.isNull(i)) {
            try {
                res = cursor.getLong(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

}
