/*
 * Builds a recognised receipt without running the service: it draws a receipt picture, queues it,
 * preprocesses it into a lattice, extracts the receipt, and stores both the lattice and the
 * serialized ReceiptInfo. open() then clears the static receipt caches and starts
 * ConfirmReceiptActivity on that UUID. The tests then tap the ReceiptImageView at image
 * coordinates, which tap converts to view coordinates. They click the editing buttons and check
 * the edits on the same ReceiptInfo object, as well as the rows shown in the text tab's list.
 * middle locates a feature on the image by the cells it covers, so the touches follow wherever
 * recognition placed the text.
 */
package com.brarorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarorex.app.db.DBUtil;
import com.brarorex.app.db.picstoprocess.PicsToProcessSelection;
import com.brarorex.app.db.recognition.RecognitionContentValues;
import com.brarorex.app.db.recognition.RecognitionSelection;
import com.brarorex.math.ImageObject;
import com.brarorex.math.ImagePreprocessor;
import com.brarorex.math.Lattice;
import com.brarorex.math.LatticeResolver;
import com.brarorex.math.RecognitionContentManager;
import com.brarorex.math.RecognizedFeature;
import com.brarorex.math.RecognizedNumber;
import com.brarorex.widget.ReceiptImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import unnamed.RecognitionState;

/**
 * The markup tab (ReceiptEditImageFragment) of ConfirmReceiptActivity on a receipt recognised from
 * a picture drawn for the run; the text tab follows its edits. Screens saved as
 * target/markup-screen.png and target/markup-edited.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptMarkupTest {
    /**
     * Set by open(); each test uses it only after calling open().
     */
    private ConfirmReceiptActivity activity;
    /**
     * The markup image view; tap dispatches its touches here.
     */
    private ReceiptImageView view;

    /** A receipt photographed for the run, queued, recognised and stored as the recognition service does. */
    private static UUID recognize() throws Exception {
        // Pairs of left and right text: a seller, a date, three items with costs and a total line,
        // so the tests expect three items.
        String[][] lines = { { "ООО РОМАШКА", "" }, { "12.03.2024", "" }, { "ХЛЕБ", "45.90" }, { "МОЛОКО", "79.50" },
                { "СЫР", "312.00" }, { "ИТОГО", "437.40" } };
        File file = new File(BraroRexApp.mContext.getCacheDir(), "receipt.png");
        Bitmap bitmap = RecognitionServiceTest.photograph(lines, file);
        // Both tables are emptied so that the single queued picture, and its receipt, are the only
        // ones read back below.
        new PicsToProcessSelection().delete(BraroRexApp.mContext.getContentResolver());
        new RecognitionSelection().delete(BraroRexApp.mContext.getContentResolver());
        DBUtil.savePicUrisToDB(BraroRexApp.mContext, Arrays.asList(Uri.fromFile(file).toString()));
        // Each element holds a receipt UUID as first; with only this picture queued, element 0 is
        // the id its row was given.
        UUID id = (UUID) ((Pair) ReceiptInfo.getPicsToProcess(null, true).get(0)).first;
        RecognitionState state = new ImagePreprocessor(BraroRexApp.mContext).preprocess(bitmap, true, true, p -> null);
        Lattice lattice = state.lattice;
        // The image URI, rotation and size are copied onto the lattice before it is wrapped and
        // saved, so the stored lattice carries them.
        lattice.imageUriString = Uri.fromFile(file).toString();
        lattice.imageRotation = state.imageInfo.rotation;
        lattice.imageWidth = state.imageInfo.width;
        lattice.imageHeight = state.imageInfo.height;
        ReceiptInfo r = new RecognitionContentManager().extractReceiptContentFromLattices(id, Arrays.asList(LatticeResolver.wrap(lattice)));
        LatticeResolver.saveLatticeToDB(BraroRexApp.mContext, id, lattice);
        // The receipt is stored the way the recognition table holds it: Java-serialized bytes
        // keyed by the receipt id as bytes.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new ObjectOutputStream(b).writeObject(r);
        new RecognitionContentValues().putReceiptId(Util.convertUUIDToByteArray(id)).putRecognitionInfo(b.toByteArray())
                .insert(BraroRexApp.mContext.getContentResolver());
        return id;
    }

    /**
     * Twenty rounds of a real 10 ms sleep and a looper drain, about 200 ms in all, give work on
     * other threads time to post back to the main thread.
     */
    private void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Draws the screen (twice: the image decodes after the first draw) and saves it. */
    private void screenshot(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the window must already be laid out;
        // a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        idle();
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A finger on the image at an image point; long presses are held past the long-press time. */
    private void tap(float x, float y, boolean longPress) {
        // The view maps image points to screen points, so callers can pass positions taken from
        // the recognised cells.
        PointF p = view.sourceToViewCoord(x, y);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // Holding for 1000 ms goes past the platform long-press timeout; 50 ms stays a plain tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 1000 : 50));
        // The same down time t marks the UP as the end of the same gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
        // A full second after the finger is lifted lets any delayed tap handling run before the
        // caller checks the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** The stored receipt loaded as the confirmation list loads it, and opened by its UUID as the list opens it. */
    private ReceiptInfo open() throws Exception {
        UUID id = recognize();
        // The statics still hold receipts from earlier tests, so they are cleared and the list
        // reloads from the tables.
        ReceiptInfo.mReceiptsCache.clear();
        ReceiptInfo.sReceiptsForConfirmation = null;
        // Exactly one receipt must wait for confirmation: the one just stored.
        assertEquals(1, ReceiptInfo.getReceiptsForConfirmation().size());
        activity = Robolectric.buildActivity(ConfirmReceiptActivity.class,
                new Intent().putExtra("com.brarorex.app.RECEIPT_UUID", id)).setup().get();
        idle();
        view = (ReceiptImageView) activity.findViewById(R.id.imageViewReceipt);
        return activity.getReceipt();
    }

    /** The image point in the middle of a feature's cells. */
    private static PointF middle(RecognizedFeature f) {
        Lattice l = f.ltr.get();
        // The box runs from the first cell's minimum corner to the last cell's maximum corner;
        // with x spans 30–60 and 90–110, the middle x is (30 + 110) / 2 = 70.
        ImageObject first = l.getLatticeCell(f.ltLineIndex, f.startPosOnLine).imageObject;
        ImageObject last = l.getLatticeCell(f.ltLineIndex, f.endPosOnLine).imageObject;
        return new PointF((first.getMinX() + last.getMaxX()) / 2f, (first.getMinY() + last.getMaxY()) / 2f);
    }

    /** What the text tab's list shows in a field of row pos (0 is the receipt header). */
    private String textTab(int pos, int id) throws Exception {
        idle();
        ListView list = (ListView) activity.findViewById(R.id.listViewItems);
        // getChildAt counts only the rows on screen, so pos equals an adapter position only while
        // the list is scrolled to its top.
        return ((TextView) list.getChildAt(pos).findViewById(id)).getText().toString();
    }

    private static int lines(ReceiptInfo.Item item) {
        return item.lines.size();
    }

    @Test
    public void markupEditsTheReceipt() throws Exception {
        ReceiptInfo receipt = open();
        screenshot("markup-screen.png");
        assertEquals(3, receipt.mItems.size());
        RecognizedNumber cost = receipt.mItems.get(1).getElementFullCost();
        // Row 2 of the list is the second item, because row 0 is the header.
        assertEquals("= " + cost.strValue, textTab(2, R.id.textViewItemCost));

        // the second item's cost becomes its price (the text tab drops its cost), is corrected by
        // hand and made its cost again
        PointF p = middle(cost);
        tap(p.x, p.y, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.FeatureEdit).getVisibility());
        EditText text = (EditText) activity.findViewById(R.id.editTextFeatureText);
        assertEquals(cost.strValue, text.getText().toString());
        // After the retype the same number object must be the item's price, not a copy.
        activity.findViewById(R.id.button_feature_type_price).performClick();
        assertEquals(cost, receipt.mItems.get(1).getElementPrice());
        assertEquals("", textTab(2, R.id.textViewItemCost));
        // Editing the text updates the item at once: 80.50 is held in thousandths as 80500.
        text.setText("80.50");
        assertEquals(80500L, (long) receipt.mItems.get(1).mItemPriceD1000);
        // The real type turns the number back into the cost, which the text tab shows again with
        // the "= " prefix.
        activity.findViewById(R.id.button_feature_type_real).performClick();
        assertEquals("= 80.50", textTab(2, R.id.textViewItemCost));

        // a long press on the first item's name picks its cells as a new feature, which is then linked in
        int features = receipt.features.size();
        // x = 50 lies at the left side, where the name starts (the names are drawn from x = 30),
        // on the row of the first item's cost.
        tap(50, middle(receipt.mItems.get(0).getElementFullCost()).y, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LinkFeaturesList).getVisibility());
        activity.findViewById(R.id.buttonLinkFeatures).performClick();
        assertEquals(features + 1, receipt.features.size());

        // the border under the first item is taken away, then moved up a line: the second and
        // third lines make one item in the text tab too
        ReceiptInfo.Item first = receipt.mItems.get(0);
        // Halfway between the first and second items' cost rows is where the border between those
        // items lies.
        float y = (middle(first.getElementFullCost()).y + middle(receipt.mItems.get(1).getElementFullCost()).y) / 2;
        tap(100, y, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.itemEditButtons).getVisibility());
        // With the border gone, the first two items merge into one item of two lines, so the item
        // count drops from 3 to 2.
        activity.findViewById(R.id.buttonItemBorderDelete).performClick();
        assertEquals(2, receipt.mItems.size());
        assertEquals(2, lines(receipt.mItems.get(0)));
        // Moving the border back leaves one line in the first item and gives the next item two
        // lines.
        activity.findViewById(R.id.buttonItemBorderMoveBack).performClick();
        assertEquals(1, lines(receipt.mItems.get(0)));
        assertEquals(2, lines(receipt.mItems.get(1)));
        assertEquals(4, ((ListView) activity.findViewById(R.id.listViewItems)).getAdapter().getCount());
        // The merged item's name ends with the third line's name, so the merged lines' names are
        // joined.
        assertTrue(textTab(2, R.id.textViewItemName).endsWith(" СЫР"));
        screenshot("markup-edited.png");
    }

    @Test
    public void bordersKeepALineAndTheDeleteTypeRemovesAFeature() throws Exception {
        ReceiptInfo receipt = open();
        ReceiptInfo.Item first = receipt.mItems.get(0);
        // A point between feature 1 and the first item's cost row, at x = 300.
        tap(300, (middle(receipt.features.get(1)).y + middle(first.getElementFullCost()).y) / 2, false);
        activity.findViewById(R.id.buttonItemBorderMoveBack).performClick();
        assertEquals(2, lines(first));
        // The first move forward returns the first item to one line; the second move must leave it
        // with at least that one line, and the item count stays at 3.
        activity.findViewById(R.id.buttonItemBorderMoveNext).performClick();
        activity.findViewById(R.id.buttonItemBorderMoveNext).performClick();
        assertEquals(1, lines(first));
        assertEquals(3, receipt.mItems.size());

        RecognizedNumber total = receipt.getElementTotalFullCost();
        PointF p = middle(total);
        tap(p.x, p.y, false);
        // The delete type drops the total's feature from the receipt and clears the total value.
        activity.findViewById(R.id.button_feature_type_delete).performClick();
        assertFalse(receipt.features.contains(total));
        assertNull(receipt.mFullTotalD100);
    }
}
