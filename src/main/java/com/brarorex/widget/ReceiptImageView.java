/*
 * Keeps two bitmaps. One is full, the whole image decoded once at a coarse power-of-two sample.
 * The other is part, a finer decode around the visible area, which onDraw requests when the zoom
 * needs more detail than full holds. The view state is scale and center, the image point at the
 * view's centre; the coordinate converters use them and the gestures change them. Decodes run one
 * at a time on an AsyncTask, and results from a replaced decoder are dropped. fit needs a laid-out
 * view, so setDecoder and onSizeChanged both call it.
 */
package com.brarorex.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Zoomable view of a tall image decoded by parts: the whole image subsampled to about the view's
 * width, and, when zoomed in, the visible part decoded finer. Taps and long presses are reported
 * in image pixels, drags in view pixels.
 */
public class ReceiptImageView extends View {

	/**
	 * Regions are in full-image pixels and options carry inSampleSize. The width and height are
	 * the full image's size, used for fitting, the zoom limit and clamping regions.
	 */
	public interface Decoder {
		Bitmap decodeRegion(Rect region, BitmapFactory.Options options);
		int getWidth();
		int getHeight();
	}

	/** Draws over the image; an image point (x, y) is at (offsetX + x * scale, offsetY + y * scale). */
	public interface ReceiptLayoutRendered {
		void drawReceiptLayoutItems(Canvas canvas, float scale, float offsetX, float offsetY);
	}

	public interface TapListener {
		void onSingleTapConfirmed(int x, int y);
		void onLongPress(int x, int y);
		/** start: where the drag began, stop: where it is now. True keeps the image still. */
		boolean onMove(PointF start, PointF stop);
		/**
		 * Called on every ACTION_UP or ACTION_CANCEL, whether or not a drag happened; the return
		 * value is ignored.
		 */
		boolean onMoveEnd();
	}

	public interface LoadListener {
		void onImagesLoaded();
	}

	private Decoder decoder;
	private TapListener tapListener;
	private ReceiptLayoutRendered renderer;
	private LoadListener loadListener;
	private Bitmap full, part;
	private int fullSample, partSample;
	private final Rect partRect = new Rect();
	/**
	 * loadStarted makes onDraw request the full decode only once. decoding blocks new part
	 * requests while one is pending.
	 */
	private boolean loadStarted, decoding;
	private float scale = 1;
	private PointF center = new PointF();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaling;

	public ReceiptImageView(Context context) {
		this(context, null);
	}

	public ReceiptImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				PointF p = viewToSourceCoord(e.getX(), e.getY());
				if (tapListener != null)
					tapListener.onSingleTapConfirmed((int) p.x, (int) p.y);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				PointF p = viewToSourceCoord(e.getX(), e.getY());
				if (tapListener != null)
					tapListener.onLongPress((int) p.x, (int) p.y);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// A listener returning true takes the drag and the image stays still. Otherwise
				// the view pans. dx and dy are view pixels, so they are divided by scale: at scale
				// 0.5, a 10-pixel drag moves center 20 image pixels.
				if (tapListener != null && e1 != null && tapListener.onMove(new PointF(e1.getX(), e1.getY()), new PointF(e2.getX(), e2.getY()))) {
					invalidate();
					return true;
				}
				center.offset(dx / scale, dy / scale);
				invalidate();
				return true;
			}
		});
		scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				PointF focus = viewToSourceCoord(d.getFocusX(), d.getFocusY());
				// The lower limit is the scale at which the whole image fits: a 1000×4000 image in
				// a 500×1000 view gives min(0.5, 0.25) = 0.25. With no decoder, the current scale
				// is the limit, so the view cannot zoom out.
				float min = decoder == null ? scale : Math.min(getWidth() / (float) decoder.getWidth(), getHeight() / (float) decoder.getHeight());
				scale = Math.max(min, Math.min(4, scale * d.getScaleFactor()));
				// Recentres so that the image point under the pinch focus stays under it after the
				// scale changes.
				center.set(focus.x - (d.getFocusX() - getWidth() / 2f) / scale, focus.y - (d.getFocusY() - getHeight() / 2f) / scale);
				invalidate();
				return true;
			}
		});
	}

	public void setDecoder(Decoder decoder) {
		this.decoder = decoder;
		// Clearing both bitmaps and loadStarted makes the next onDraw start a fresh full decode
		// for the new image.
		full = part = null;
		loadStarted = false;
		fit();
		invalidate();
	}

	public void setTapListener(TapListener tapListener) {
		this.tapListener = tapListener;
	}

	public void setReceiptLayoutRenderer(ReceiptLayoutRendered renderer) {
		this.renderer = renderer;
	}

	public void setLoadListener(LoadListener loadListener) {
		this.loadListener = loadListener;
	}

	/** Image pixels to view pixels. */
	public float getScale() {
		return scale;
	}

	/** The image point shown at the view's centre. */
	public PointF getCenter() {
		return new PointF(center.x, center.y);
	}

	public ValueAnimator animateCenter(final PointF target) {
		// Moves linearly from the centre at call time to target, leaving scale as it is; the
		// caller must start the returned animator.
		final PointF from = getCenter();
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.addUpdateListener(a -> {
			float f = a.getAnimatedFraction();
			center.set(from.x + (target.x - from.x) * f, from.y + (target.y - from.y) * f);
			invalidate();
		});
		return animator;
	}

	public PointF sourceToViewCoord(float x, float y) {
		return new PointF(getWidth() / 2f + (x - center.x) * scale, getHeight() / 2f + (y - center.y) * scale);
	}

	public PointF viewToSourceCoord(float x, float y) {
		return new PointF(center.x + (x - getWidth() / 2f) / scale, center.y + (y - getHeight() / 2f) / scale);
	}

	// the image's width fills the view, its top at the view's top
	private void fit() {
		if (decoder == null || getWidth() == 0)
			return;
		scale = getWidth() / (float) decoder.getWidth();
		// Setting center's y to half the view height in image pixels puts image row 0 at the
		// view's top.
		center.set(decoder.getWidth() / 2f, getHeight() / 2f / scale);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaling.onTouchEvent(event);
		// While a pinch is in progress, events are kept from the gesture detector so the pinch
		// does not also pan or tap.
		if (!scaling.isInProgress())
			gestures.onTouchEvent(event);
		if ((event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) && tapListener != null)
			tapListener.onMoveEnd();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (decoder == null || getWidth() == 0)
			return;
		if (!loadStarted) {
			// the whole image at the largest power-of-two subsampling that keeps it as wide as the view
			int sample = 1;
			// For a 2000-pixel-wide image in a 480-pixel view: 1000 ≥ 480 and 500 ≥ 480 pass, 250
			// fails, so the sample is 4.
			while (decoder.getWidth() / (sample * 2) >= getWidth())
				sample *= 2;
			// Set before decoding so later draws do not queue the full image again while it loads.
			loadStarted = true;
			decode(new Rect(0, 0, decoder.getWidth(), decoder.getHeight()), sample);
		}
		if (full == null)
			return;
		PointF zero = sourceToViewCoord(0, 0);
		canvas.drawBitmap(full, null, new RectF(zero.x, zero.y, zero.x + decoder.getWidth() * scale, zero.y + decoder.getHeight() * scale), paint);
		int sample = 1;
		// Picks the coarsest sample that still gives at least one decoded pixel per view pixel. At
		// scale 0.3, 0.6 ≤ 1 raises the sample to 2, then 1.2 > 1 stops, so the sample is 2.
		while (sample * 2 * scale <= 1)
			sample *= 2;
		// A part decoded at another zoom's sample is not drawn, and full shows alone.
		if (part != null && partSample == sample)
			canvas.drawBitmap(part, null, new RectF(zero.x + partRect.left * scale, zero.y + partRect.top * scale, zero.x + partRect.right * scale, zero.y + partRect.bottom * scale), paint);
		PointF from = viewToSourceCoord(0, 0), to = viewToSourceCoord(getWidth(), getHeight());
		Rect visible = new Rect((int) from.x, (int) from.y, (int) to.x + 1, (int) to.y + 1);
		// A part is requested only when it is finer than full, no decode is pending, the view
		// overlaps the image, and the current part does not already cover the view at this sample.
		if (sample < fullSample && !decoding && visible.intersect(0, 0, decoder.getWidth(), decoder.getHeight())
				&& !(part != null && partSample == sample && partRect.contains(visible))) {
			// the visible part and half a screen around it
			visible.inset(-visible.width() / 2, -visible.height() / 2);
			visible.intersect(0, 0, decoder.getWidth(), decoder.getHeight());
			decode(visible, sample);
		}
		if (renderer != null)
			renderer.drawReceiptLayoutItems(canvas, scale, zero.x, zero.y);
	}

	private void decode(final Rect region, final int sample) {
		// Captures the decoder so that a result arriving after setDecoder has replaced it can be
		// recognised and discarded.
		final Decoder d = decoder;
		decoding = true;
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sample;
				return d.decodeRegion(region, options);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// Cleared before the decoder check so that a stale result still frees the view for
				// new part requests.
				decoding = false;
				if (d != decoder)
					return;
				// The first result after setDecoder is the full image, because onDraw makes no
				// part request until full exists.
				if (full == null) {
					full = bitmap;
					fullSample = sample;
					if (loadListener != null)
						loadListener.onImagesLoaded();
				} else {
					part = bitmap;
					partSample = sample;
					partRect.set(region);
				}
				invalidate();
			}
		}.execute();
	}
}
