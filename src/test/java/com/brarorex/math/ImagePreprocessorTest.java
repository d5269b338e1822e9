/*
 * Draws synthetic receipts into bitmaps with Robolectric's native graphics and runs
 * ImagePreprocessor on them. A six-line receipt must yield one lattice row per text line and keep
 * the image width, and a page with no text must fail with the preprocessor's own exception. The
 * paper darkens from left to right, so the preprocessing has to handle uneven lighting rather than
 * a flat background.
 */
package com.brarorex.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.Invokable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import unnamed.RecognitionState;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePreprocessorTest {
    /**
     * This progress callback ignores its updates.
     */
    private static final Invokable PROGRESS = new Invokable() {
        @Override
        public Object invoke(Object param) {
            return null;
        }
    };

    @Before
    public void setUp() {
        BraroRexApp.mContext = RuntimeEnvironment.getApplication();
    }

    /** Paper lit from the left: 235 at the left edge down to 150 at the right. */
    private static Bitmap paper(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            // Integer division: with a width of 640, x=0 gives 235 and x=639 gives 235-54315/640 =
            // 235-84 = 151.
            int v = 235 - 85 * x / width;
            for (int y = 0; y < height; y++)
                bitmap.setPixel(x, y, Color.rgb(v, v, v));
        }
        return bitmap;
    }

    @Test
    public void receiptLinesBecomeLatticeRows() throws Exception {
        String[] lines = {"ООО РОМАШКА  ИНН 7701234567", "КАССОВЫЙ ЧЕК N 0042", "ХЛЕБ БОРОДИНСКИЙ   1 x 45.90",
                "МОЛОКО 3.2%        2 x 79.50", "СЫР РОССИЙСКИЙ     1 x 312.00", "ИТОГ               =517.90"};
        Bitmap bitmap = paper(640, 360);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(40, 40, 40));
        paint.setTextSize(24);
        // The monospace font is read from the host's file system, so the test needs that file to
        // exist.
        paint.setTypeface(Typeface.createFromFile("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf"));
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++)
            canvas.drawText(lines[i], 30, 80 + 34 * i, paint);

        RecognitionState state = new ImagePreprocessor(RuntimeEnvironment.getApplication()).preprocess(bitmap, true, true, PROGRESS);

        Lattice lattice = state.lattice;
        // This counts the rows in the lattice's index range that hold at least one cell, so empty
        // rows between lines do not count.
        int rows = 0;
        for (int i = lattice.minI; i <= lattice.maxI; i++)
            for (int j = lattice.minJ; j <= lattice.maxJ; j++)
                if (lattice.getLatticeCell(i, j) != null) {
                    rows++;
                    break;
                }
        assertEquals(lines.length, rows);
        assertEquals(640, state.imageInfo.width);
    }

    @Test
    public void blankPageFails() throws Exception {
        try {
            // A gradient with no text leaves nothing to find, so the call must throw, and fail()
            // runs only if it returns.
            new ImagePreprocessor(RuntimeEnvironment.getApplication()).preprocess(paper(300, 200), true, true, PROGRESS);
            fail();
        } catch (ImagePreprocessor.ImageProcessingException e) {
            assertEquals("На изображении не найдено ни одного символа", e.getMessage());
        }
    }
}
