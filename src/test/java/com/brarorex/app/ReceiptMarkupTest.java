package com.brarorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import unnamed.RecognitionState;

/**
 * The markup tab (ReceiptEditImageFragment) on a receipt recognised from a picture drawn for the
 * run; screens saved as target/markup-screen.png and target/markup-edited.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptMarkupTest {
    private FragmentActivity activity;
    private ReceiptImageView view;

    /** A receipt photographed for the run, recognised as the recognition service does. */
    private static ReceiptInfo recognize() throws Exception {
        String[][] lines = { { "ООО РОМАШКА", "" }, { "12.03.2024", "" }, { "ХЛЕБ", "45.90" }, { "МОЛОКО", "79.50" },
                { "СЫР", "312.00" }, { "ИТОГО", "437.40" } };
        Bitmap bitmap = Bitmap.createBitmap(480, 80 + 34 * lines.length, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(235, 235, 228));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(30, 30, 30));
        paint.setTextSize(24);
        paint.setTypeface(Typeface.createFromFile("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf"));
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(lines[i][0], 30, 60 + 34 * i, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(lines[i][1], 450, 60 + 34 * i, paint);
        }
        File file = new File(BraroRexApp.mContext.getCacheDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RecognitionState state = new ImagePreprocessor(BraroRexApp.mContext).preprocess(bitmap, true, true, p -> null);
        Lattice lattice = state.lattice;
        lattice.imageUriString = Uri.fromFile(file).toString();
        lattice.imageRotation = state.imageInfo.rotation;
        lattice.imageWidth = state.imageInfo.width;
        lattice.imageHeight = state.imageInfo.height;
        return new RecognitionContentManager().extractReceiptContentFromLattices(UUID.randomUUID(), Arrays.asList(LatticeResolver.wrap(lattice)));
    }

    private void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Draws the screen (twice: the image decodes after the first draw) and saves it. */
    private void screenshot(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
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
        PointF p = view.sourceToViewCoord(x, y);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 1000 : 50));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private ReceiptInfo open() throws Exception {
        ReceiptInfo receipt = recognize();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ReceiptEditImageFragment.newInstance(receipt)).commitNow();
        idle();
        view = (ReceiptImageView) activity.findViewById(R.id.imageViewReceipt);
        return receipt;
    }

    /** The image point in the middle of a feature's cells. */
    private static PointF middle(RecognizedFeature f) {
        Lattice l = f.ltr.get();
        ImageObject first = l.getLatticeCell(f.ltLineIndex, f.startPosOnLine).imageObject;
        ImageObject last = l.getLatticeCell(f.ltLineIndex, f.endPosOnLine).imageObject;
        return new PointF((first.getMinX() + last.getMaxX()) / 2f, (first.getMinY() + last.getMaxY()) / 2f);
    }

    private static int lines(ReceiptInfo.Item item) {
        return item.lines.size();
    }

    @Test
    public void markupEditsTheReceipt() throws Exception {
        ReceiptInfo receipt = open();
        final int[] changes = new int[1];
        receipt.addChangeListener(new ReceiptInfo.ReceiptChangeListener() {
            public void onItemsListChanged(ReceiptInfo r) { changes[0]++; }
            public void onValuesChanged(ReceiptInfo r) { changes[0]++; }
        });
        screenshot("markup-screen.png");
        assertEquals(3, receipt.mItems.size());

        // the second item's cost becomes its price, then is corrected by hand
        RecognizedNumber cost = receipt.mItems.get(1).getElementFullCost();
        PointF p = middle(cost);
        tap(p.x, p.y, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.FeatureEdit).getVisibility());
        EditText text = (EditText) activity.findViewById(R.id.editTextFeatureText);
        assertEquals(cost.strValue, text.getText().toString());
        activity.findViewById(R.id.button_feature_type_price).performClick();
        assertEquals(cost, receipt.mItems.get(1).getElementPrice());
        text.setText("80.50");
        assertEquals(80500L, (long) receipt.mItems.get(1).mItemPriceD1000);
        assertTrue(changes[0] > 0);

        // a long press on the first item's name picks its cells as a new feature, which is then linked in
        int features = receipt.features.size();
        tap(50, middle(receipt.mItems.get(0).getElementFullCost()).y, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LinkFeaturesList).getVisibility());
        activity.findViewById(R.id.buttonLinkFeatures).performClick();
        assertEquals(features + 1, receipt.features.size());

        // the border under the first item is taken away, then moved up a line
        ReceiptInfo.Item first = receipt.mItems.get(0);
        float y = (middle(first.getElementFullCost()).y + middle(receipt.mItems.get(1).getElementPrice()).y) / 2;
        tap(100, y, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.itemEditButtons).getVisibility());
        activity.findViewById(R.id.buttonItemBorderDelete).performClick();
        assertEquals(2, receipt.mItems.size());
        assertEquals(2, lines(receipt.mItems.get(0)));
        activity.findViewById(R.id.buttonItemBorderMoveBack).performClick();
        assertEquals(1, lines(receipt.mItems.get(0)));
        assertEquals(2, lines(receipt.mItems.get(1)));
        screenshot("markup-edited.png");
    }

    @Test
    public void bordersKeepALineAndTheDeleteTypeRemovesAFeature() throws Exception {
        ReceiptInfo receipt = open();
        ReceiptInfo.Item first = receipt.mItems.get(0);
        tap(300, (middle(receipt.features.get(1)).y + middle(first.getElementFullCost()).y) / 2, false);
        activity.findViewById(R.id.buttonItemBorderMoveBack).performClick();
        assertEquals(2, lines(first));
        activity.findViewById(R.id.buttonItemBorderMoveNext).performClick();
        activity.findViewById(R.id.buttonItemBorderMoveNext).performClick();
        assertEquals(1, lines(first));
        assertEquals(3, receipt.mItems.size());

        RecognizedNumber total = receipt.getElementTotalFullCost();
        PointF p = middle(total);
        tap(p.x, p.y, false);
        activity.findViewById(R.id.button_feature_type_delete).performClick();
        assertFalse(receipt.features.contains(total));
        assertNull(receipt.mFullTotalD100);
    }
}
