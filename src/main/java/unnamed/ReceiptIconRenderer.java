/*
 * Draws small vector symbols onto an Android Canvas, and can package one of them as a bitmap
 * drawable. Each draw method maps an unscaled center and diameter into canvas coordinates with cx
 * = offsetX + x * scale and radius = size / 2 * scale. It then paints a translucent white circle
 * or square with a dark outline and strokes its symbol at fixed fractions of that radius.
 * createSymbolDrawable picks one symbol by numeric id and renders it into a 24 dp bitmap. Stroke
 * widths and the bitmap size both come from the screen density read once when the class loads.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.brarorex.app.BraroRexApp;
import com.brarorex.math.Pixel;

public final class ReceiptIconRenderer {

	/**
	 * Screen density in dots per inch. It is the base for every stroke width here and for the
	 * bitmap size in createSymbolDrawable.
	 */
	private static float densityDpi;

	static {
		// Read once when the class loads, so BraroRexApp.mContext must already be set by then, and
		// later density changes are not picked up.
		densityDpi = BraroRexApp.mContext.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Builds a new anti-aliased, round-capped outline paint on every call. Width is densityDpi /
	 * 80 * (0.5 + 0.5 * scale), so scale 1 gives densityDpi / 80 and scale 0.5 gives three
	 * quarters of that; at 320 dpi and scale 0.5 the width is 4 * 0.75 = 3 px.
	 */
	static Paint createStrokePaint(float scale) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff060b69);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth((densityDpi / 80f) * (0.5f + 0.5f * scale));
        return paint;
	}

	/**
	 * Fills the circle with white at alpha 80 of 255, then strokes the same circle with the
	 * outline paint so the outline sits on top of the fill. size is the diameter in unscaled
	 * units.
	 */
	private static void drawCircleBackground(Canvas canvas, float scale, float offsetX, float offsetY, Pixel centerPos, int size) {
		Paint paint = new Paint();
		paint.setColor(0xffffffff);
		paint.setAlpha(80);
		float cx = offsetX + centerPos.x * scale, cy = offsetY + centerPos.y * scale;
		float radius = size / 2f * scale;
		canvas.drawCircle(cx, cy, radius, paint);
		canvas.drawCircle(cx, cy, radius, createStrokePaint(scale));
	}

	/**
	 * Square counterpart of drawCircleBackground: a side of size * scale centered on the scaled
	 * point, filled translucent white and then outlined.
	 */
	private static void drawSquareBackground(Canvas canvas, float scale, float offsetX, float offsetY, Pixel centerPos, int size) {
		Paint paint = new Paint();
		paint.setColor(0xffffffff);
		paint.setAlpha(80);
		float cx = offsetX + centerPos.x * scale, cy = offsetY + centerPos.y * scale;
		float radius = size / 2f * scale;
		canvas.drawRect(cx - radius, cy - radius, cx + radius, cy + radius, paint);
		canvas.drawRect(cx - radius, cy - radius, cx + radius, cy + radius, createStrokePaint(scale));
	}

	/**
	 * Two open arcs stacked above and below the center plus a vertical bar. Each arc sweeps 250
	 * degrees in an oval one radius wide and 0.4 radius tall. The upper arc starts at 90 degrees,
	 * its bottom, and the lower arc at 270 degrees, its top, with Canvas angles running clockwise
	 * from the positive x axis.
	 */
	static void drawArcsWithBar(Canvas canvas, float scale, float offsetX, float offsetY, Pixel centerPos, int size) {
        drawCircleBackground(canvas, scale, offsetX, offsetY, centerPos, size);
        float cx = offsetX + centerPos.x * scale, cy = offsetY + centerPos.y * scale;
        float radius = size / 2f * scale;

        canvas.drawArc(new RectF(cx - radius * 0.5f, cy - radius * 0.4f, cx + radius * 0.5f,                                 cy), 90, 250,  false, createStrokePaint(scale));
        canvas.drawArc(new RectF(cx - radius * 0.5f,                                 cy, cx + radius * 0.5f, cy + radius * 0.4f), 270, 250, false, createStrokePaint(scale));
        // The bar reaches 0.6 radius up and down, past both ovals, which extend only 0.4 radius
        // from the center.
        canvas.drawLine(cx, cy - radius * 0.6f,  cx, cy + radius * 0.6f, createStrokePaint(scale));
    }

	/**
	 * Three connected segments inside a square of half-width 0.4 radius: up the left side,
	 * diagonally from top-left to bottom-right, then up the right side.
	 */
	static void drawBracketIcon(Canvas canvas, float scale, float offsetX, float offsetY, Pixel centerPos, int size) {
		drawCircleBackground(canvas, scale, offsetX, offsetY, centerPos, size);
		float cx = offsetX + centerPos.x * scale, cy = offsetY + centerPos.y * scale;
        float radius = size / 2f * scale;

        canvas.drawLine(cx - radius * 0.4f, cy + radius * 0.4f,
                cx - radius * 0.4f, cy - radius * 0.4f, createStrokePaint(scale));
        canvas.drawLine(cx - radius * 0.4f, cy - radius * 0.4f,
                cx + radius * 0.4f, cy + radius * 0.4f, createStrokePaint(scale));
        canvas.drawLine(cx + radius * 0.4f, cy + radius * 0.4f,
                cx + radius * 0.4f, cy - radius * 0.4f, createStrokePaint(scale));
	}

	static void drawPlusIcon(Canvas canvas, float scale, float offsetX, float offsetY, Pixel centerPos, int size) {
		drawCircleBackground(canvas, scale, offsetX, offsetY, centerPos, size);
		float cx = offsetX + centerPos.x * scale, cy = offsetY + centerPos.y * scale;
        float radius = size / 2f * scale;

        // Both arms share one paint, and each spans 1.2 radius through the center.
        Paint paint = createStrokePaint(scale);
		canvas.drawLine(cx - 0.6f * radius, cy, cx + 0.6f * radius, cy, paint);
        canvas.drawLine(cx, cy - 0.6f * radius, cx, cy + 0.6f * radius, paint);
	}

	static void drawMinusIcon(Canvas canvas, float scale, float offsetX, float offsetY, Pixel centerPos, int size) {
		drawCircleBackground(canvas, scale, offsetX, offsetY, centerPos, size);
		float cx = offsetX + centerPos.x * scale, cy = offsetY + centerPos.y * scale;
        float radius = size / 2f * scale;
        // One horizontal bar one radius long, 0.5 radius on each side of the center.
        canvas.drawLine(cx - radius * 0.5f, cy, cx + radius * 0.5f, cy, createStrokePaint(scale));
	}

	static void drawEqualsIcon(Canvas canvas, float scale, float offsetX, float offsetY, Pixel centerPos, int size) {
		drawCircleBackground(canvas, scale, offsetX, offsetY, centerPos, size);
		float cx = offsetX + centerPos.x * scale  , cy = offsetY + centerPos.y * scale;
        float radius = size / 2f * scale;

        // Two bars one radius long, at 0.25 radius above and below the center, so they are half a
        // radius apart.
        canvas.drawLine(cx - 0.5f * radius, cy - 0.25f * radius, cx + 0.5f * radius, cy - 0.25f * radius, createStrokePaint(scale));
        canvas.drawLine(cx - 0.5f * radius, cy + 0.25f * radius, cx + 0.5f * radius, cy + 0.25f * radius, createStrokePaint(scale));
	}

	static void drawPlayIcon(Canvas canvas, float scale, float offsetX, float offsetY, Pixel centerPos, int size) {
		drawCircleBackground(canvas, scale, offsetX, offsetY, centerPos, size);
		float cx = offsetX + centerPos.x * scale  , cy = offsetY + centerPos.y * scale;
        float radius = size / 2f * scale;

        // Open path through five points: top-right to top-left, diagonally in to 0.15 radius right
        // of center, out to bottom-left, then across to bottom-right. The path is not closed, so
        // only the strokes show.
        Path path = new Path();
        path.moveTo(cx + radius * 0.4f, cy - radius * 0.55f);
        path.lineTo(cx - radius * 0.4f, cy - radius * 0.55f);
        path.lineTo(cx + radius * 0.15f, cy);
        path.lineTo(cx - radius * 0.4f, cy + radius * 0.55f);
        path.lineTo(cx + radius * 0.4f, cy + radius * 0.55f);

        canvas.drawPath(path, createStrokePaint(scale));
	}

	/**
	 * Same five-point path as drawPlayIcon, drawn on the square background.
	 */
	static void drawSquarePlayIcon(Canvas canvas, float scale, float offsetX, float offsetY, Pixel centerPos, int size) {
		drawSquareBackground(canvas, scale, offsetX, offsetY, centerPos, size);
		float cx = offsetX + centerPos.x * scale  , cy = offsetY + centerPos.y * scale;
        float radius = size / 2f * scale;

        Path path = new Path();
        path.moveTo(cx + radius * 0.4f, cy - radius * 0.55f);
        path.lineTo(cx - radius * 0.4f, cy - radius * 0.55f);
        path.lineTo(cx + radius * 0.15f, cy);
        path.lineTo(cx - radius * 0.4f, cy + radius * 0.55f);
        path.lineTo(cx + radius * 0.4f, cy + radius * 0.55f);

        canvas.drawPath(path, createStrokePaint(scale));
	}

	/**
	 * Same bar as drawMinusIcon, drawn on the square background.
	 */
	static void drawSquareMinusIcon(Canvas canvas, float scale, float offsetX, float offsetY, Pixel centerPos, int size) {
		drawSquareBackground(canvas, scale, offsetX, offsetY, centerPos, size);
		float cx = offsetX + centerPos.x * scale, cy = offsetY + centerPos.y * scale;
        float radius = size / 2f * scale;
        canvas.drawLine(cx - radius * 0.5f, cy, cx + radius * 0.5f, cy, createStrokePaint(scale));
    }

	/**
	 * Two strokes meet at (cx - 0.15r, cy + 0.5r): a long one down from the upper right to that
	 * point, and a short one from there up to the left, ending 0.15r below the center.
	 */
	static void drawSquareCheckIcon(Canvas canvas, float scale, float offsetX, float offsetY, Pixel centerPos, int size) {
		drawSquareBackground(canvas, scale, offsetX, offsetY, centerPos, size);
		float cx = offsetX + centerPos.x * scale, cy = offsetY + centerPos.y * scale;
        float radius = size / 2f * scale;

        canvas.drawLine(cx + 0.5f * radius, cy - 0.5f * radius,
                cx - 0.15f * radius, cy + 0.5f * radius, createStrokePaint(scale));
        canvas.drawLine(cx - 0.15f * radius, cy + 0.5f * radius,
                cx - 0.5f * radius, cy + 0.15f * radius, createStrokePaint(scale));
    }

	/**
	 * A vertical stroke from 0.65 radius above the center down to the center, then a short stroke
	 * from the center down and right to (cx + 0.4r, cy + 0.2r).
	 */
	static void drawExclamationIcon(Canvas canvas, float scale, float offsetX, float offsetY, Pixel centerPos, int size) {
		drawCircleBackground(canvas, scale, offsetX, offsetY, centerPos, size);
        float cx = offsetX + centerPos.x * scale, cy = offsetY + centerPos.y * scale;
        float radius = size / 2f * scale;

        canvas.drawLine(cx, cy - 0.65f * radius,
                cx, cy, createStrokePaint(scale));
	    canvas.drawLine(cx, cy,
                cx + 0.4f * radius, cy + 0.2f * radius, createStrokePaint(scale));
	}

	/**
	 * Strokes a five-point open path around the center. It then adds two small outlined circles of
	 * radius 0.1r, 0.55r below the center, one 0.25r to the right and one 0.3r to the left.
	 */
	static void drawFaceIcon(Canvas canvas, float scale, float offsetX, float offsetY, Pixel centerPos, int size) {
        drawCircleBackground(canvas, scale, offsetX, offsetY, centerPos, size);
        float cx = offsetX + centerPos.x * scale, cy = offsetY + centerPos.y * scale;
        float radius = size / 2f * scale;

        Path path = new Path();
        path.moveTo(cx + radius * 0.6f, cy - radius * 0.55f);
        path.lineTo(cx + radius * 0.4f, cy - radius * 0.45f);
        path.lineTo(cx + radius * 0.3f, cy + radius * 0.2f);
        path.lineTo(cx - radius * 0.4f, cy + radius * 0.2f);
        path.lineTo(cx - radius * 0.55f, cy - radius * 0.35f);

        canvas.drawPath(path, createStrokePaint(scale));

        canvas.drawCircle(cx + radius * 0.25f, cy + radius * 0.55f, radius * 0.1f, createStrokePaint(scale));
		canvas.drawCircle(cx - radius * 0.3f, cy + radius * 0.55f, radius * 0.1f, createStrokePaint(scale));
    }

	/**
	 * Four ticks, one per side, run from the background's rim inward to half the radius, leaving
	 * the middle open.
	 */
	static void drawCrossHairIcon(Canvas canvas, float scale, float offsetX, float offsetY, Pixel centerPos, int size) {
		drawCircleBackground(canvas, scale, offsetX, offsetY, centerPos, size);
		float cx = offsetX + centerPos.x * scale, cy = offsetY + centerPos.y * scale;
        float radius = size / 2f * scale;

        canvas.drawLine(cx - radius, cy, cx - radius * 0.5f, cy, createStrokePaint(scale));
        canvas.drawLine(cx + radius * 0.5f, cy, cx + radius, cy, createStrokePaint(scale));
        canvas.drawLine(cx, cy - radius, cx, cy - radius * 0.5f, createStrokePaint(scale));
        canvas.drawLine(cx, cy + radius * 0.5f, cx, cy + radius, createStrokePaint(scale));
	}

	/**
	 * Renders the symbol chosen by drawableId into a new square ARGB bitmap and wraps it in a
	 * BitmapDrawable that copies srcDrawable's bounds, so srcDrawable must be non-null. Ids 1 to
	 * 12 map to the draw methods above and id 0 is drawn inline. Any other id leaves the bitmap
	 * fully transparent.
	 */
	public static Drawable createSymbolDrawable(int drawableId, Drawable srcDrawable) {
		// 24 dp and 1 dp converted to pixels; at 320 dpi, size = 48 and margin = ceil(2) = 2.
		int size = (int) (24f * densityDpi / 160);
        int margin = (int) Math.ceil(1f * densityDpi / 160);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Center and diameter are given at twice the bitmap scale, and every call passes scale
        // 0.5, so the center lands at (size / 2, size / 2).
        Pixel centerPos = new Pixel(size, size);

        // Continuing the 320 dpi example: baseSize = (48 - 4) * 2 = 88, and the drawn radius = 88
        // / 2 * 0.5 = 22, which leaves the 2 px margin free inside the 48 px bitmap.
        int baseSize = (size - margin * 2) * 2;

        switch (drawableId) {
                case 0: {
                    // circle crossed by a diagonal stroke
                    drawCircleBackground(canvas, 0.5f, 0, 0, centerPos, baseSize);
                    float cx = 0 + centerPos.x * 0.5f, cy = 0 + centerPos.y * 0.5f;
                    float radius = baseSize / 2f * 0.5f;
                    Paint paint = createStrokePaint(0.5f);
                    // Diagonal from the bottom-left to the top-right corner of the circle's
                    // bounding square, drawn over the outline.
                    canvas.drawLine(cx - radius, cy + radius, cx + radius, cy - radius, paint);

                } break;
            case 1: ReceiptIconRenderer. drawArcsWithBar(canvas, 0.5f, 0, 0, centerPos, baseSize); break;
            case 2: ReceiptIconRenderer. drawBracketIcon(canvas, 0.5f, 0, 0, centerPos, baseSize); break;
            case 3: ReceiptIconRenderer. drawPlusIcon(canvas, 0.5f, 0, 0, centerPos, baseSize); break;
            case 4: ReceiptIconRenderer. drawMinusIcon(canvas, 0.5f, 0, 0, centerPos, baseSize); break;
            case 5: ReceiptIconRenderer. drawEqualsIcon(canvas, 0.5f, 0, 0, centerPos, baseSize); break;
            case 6: ReceiptIconRenderer. drawPlayIcon(canvas, 0.5f, 0, 0, centerPos, baseSize); break;
            case 7: ReceiptIconRenderer. drawSquarePlayIcon(canvas, 0.5f, 0, 0, centerPos, baseSize); break;
            case 8: ReceiptIconRenderer. drawSquareMinusIcon(canvas, 0.5f, 0, 0, centerPos, baseSize); break;
            case 9: ReceiptIconRenderer. drawSquareCheckIcon(canvas, 0.5f, 0, 0, centerPos, baseSize); break;
            case 10: ReceiptIconRenderer. drawExclamationIcon(canvas, 0.5f, 0, 0, centerPos, baseSize); break;
            case 11: ReceiptIconRenderer. drawFaceIcon(canvas, 0.5f, 0, 0, centerPos, baseSize); break;
            case 12: ReceiptIconRenderer. drawCrossHairIcon(canvas, 0.5f, 0, 0, centerPos, baseSize); break;
        }

        Drawable symbolDrawable = new BitmapDrawable(BraroRexApp.mContext.getResources(), bitmap);
        symbolDrawable.setBounds(srcDrawable.getBounds());
        return symbolDrawable;
	}
}
