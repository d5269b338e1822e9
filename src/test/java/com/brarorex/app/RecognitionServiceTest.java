/*
 * Queues two pictures, a drawn receipt and a blank image, runs ReceiptRecognitionService
 * synchronously on the test thread, and checks what ReceiptsConfirmationListActivity shows
 * afterwards. A receiver added to the app's result receiver records the service's result codes,
 * with repeats folded. The receipt row must show the seller, the date, the item count and the
 * total; its lattice file must exist; and clicking it must open ConfirmReceiptActivity. The blank
 * picture must yield an error row that can be deleted. photograph is also used by
 * ReceiptMarkupTest.
 */
package com.brarorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarorex.app.db.DBUtil;
import com.brarorex.math.LatticeResolver;
import com.brarorex.math.ReceiptRecognitionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ReceiptRecord;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecognitionServiceTest {
    /** A receipt photo: each line's left part, and its right part aligned right; queued as one receipt. */
    private static void queue(String name, String[][] lines) throws Exception {
        // Kept in the app's cache dir; the queue stores only its file URI.
        File file = new File(BraroRexApp.mContext.getCacheDir(), name);
        photograph(lines, file);
        // Each call saves a one-element list, so each picture is queued as its own receipt.
        DBUtil.savePicUrisToDB(BraroRexApp.mContext, Arrays.asList(Uri.fromFile(file).toString()));
    }

    /** Draws the receipt's lines, left parts left and right parts aligned right, and saves it as a PNG. */
    static Bitmap photograph(String[][] lines, File file) throws Exception {
        // 480 px wide and 80 + 34 px per line high: six lines give 284 px; no lines give a plain
        // 480×80 image.
        Bitmap bitmap = Bitmap.createBitmap(480, 80 + 34 * lines.length, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(235, 235, 228));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(30, 30, 30));
        paint.setTextSize(24);
        // The monospace font is read from a fixed path on the host machine, so the test depends on
        // that font file being present there.
        paint.setTypeface(Typeface.createFromFile("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf"));
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            paint.setTextAlign(Paint.Align.LEFT);
            // Baselines are 34 px apart from y = 60; left parts start at x = 30 and right parts
            // end at x = 450.
            canvas.drawText(lines[i][0], 30, 60 + 34 * i, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(lines[i][1], 450, 60 + 34 * i, paint);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void queuedPicturesAreRecognizedIntoReceiptOrError() throws Exception {
        queue("receipt.png", new String[][] { { "ООО РОМАШКА", "" }, { "17.11.23", "" },
                { "ХЛЕБ", "15.99" }, { "МОЛОКО", "29.55" }, { "СЫР", "312.61" }, { "ИТОГО", "358.15" } });
        queue("blank.png", new String[0][]);
        ReceiptsConfirmationListActivity activity = Robolectric.buildActivity(ReceiptsConfirmationListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.receiptConfirmationList);
        // Before the service runs, the second row reads "Awaiting recognition".
        assertEquals("Ожидает распознавания", text(list.getAdapter().getView(1, null, list), R.id.recognition_info));
        final List<Integer> codes = new ArrayList<Integer>();
        BraroRexApp.mResultReceiver.addReceiver(new FPResultReceiver.FPReceiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // A code is recorded only when it differs from the last recorded one, so a run
                // such as 1, 5, 5, 5, 4 is kept as 1, 5, 4.
                if (codes.isEmpty() || codes.get(codes.size() - 1) != resultCode)
                    codes.add(resultCode);
            }
        });

        // started as MainActivity starts it
        Intent intent = new Intent(activity, ReceiptRecognitionService.class).putExtra("com.brarorex.app.RECEIVER", BraroRexApp.mResultReceiver);
        // Built and created but not started, so nothing runs the queue until onHandleIntent is
        // called below.
        ReceiptRecognitionService service = Robolectric.buildIntentService(ReceiptRecognitionService.class, intent).create().get();
        // onHandleIntent is protected; reflection calls it directly, and the service's own
        // override runs, so both pictures are processed before the assertions.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Results sent through the receiver are delivered on the main looper, so they are
        // collected only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // One 1, 5, 4 sequence for each queued picture.
        assertEquals(Arrays.asList(1, 5, 4, 1, 5, 4), codes);

        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("ООО РОМАШКА", text(row, R.id.receipt_seller_caption));
        // The two-digit year in the picture is shown as four digits.
        assertEquals("17.11.2023", text(row, R.id.receipt_date_caption));
        assertEquals("3", text(row, R.id.receipt_items_count_caption));
        assertEquals("358.15 RUB", text(row, R.id.receipt_itog_caption));
        // The sum caption must equal the total caption.
        assertEquals(text(row, R.id.receipt_itog_caption), text(row, R.id.receipt_sum_caption));
        ReceiptInfo receipt = ((ReceiptRecord) list.getAdapter().getItem(0)).info;
        LatticeResolver lattice = (LatticeResolver) receipt.lattices.get(0);
        // The lattice file is named by the lattice id with a ".lt" suffix in the lattice DB
        // directory.
        assertTrue(new File(LatticeResolver.getDBDir() + lattice.latticeId + ".lt").exists());
        list.performItemClick(row, 0, 0);
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfirmReceiptActivity.class.getName(), confirm.getComponent().getClassName());
        // The receipt's UUID is passed as a serializable extra, the same one ReceiptMarkupTest
        // opens the activity with.
        assertEquals(receipt.receiptId, confirm.getSerializableExtra("com.brarorex.app.RECEIPT_UUID"));

        row = list.getAdapter().getView(1, null, list);
        // The blank picture's row reads "No characters were found in the image".
        assertEquals("На изображении не найдено ни одного символа", text(row, R.id.receipt_recognition_error));
        row.findViewById(R.id.delete_receipt_btn).performClick();
        assertEquals(1, list.getAdapter().getCount());
    }
}
