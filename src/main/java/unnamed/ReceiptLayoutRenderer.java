package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.brarorex.app.ReceiptEditImageFragment;
import com.brarorex.app.ReceiptInfo;
import com.brarorex.math.FPPair;
import com.brarorex.math.ImageObject;
import com.brarorex.math.Lattice;
import com.brarorex.math.LatticeResolver;
import com.brarorex.math.Pixel;
import com.brarorex.math.RecognitionContentManager;
import com.brarorex.math.RecognizedFeature;
import com.brarorex.widget.ReceiptImageView.ReceiptLayoutRendered;

import java.util.Collections;
import java.util.List;

/**
 * Draws the markup of the receipt being confirmed over its stacked images: every recognised
 * feature tinted, with its type icon (the icons of the type buttons), the item borders, and the
 * selection: the chosen feature or border, or the feature being linked with its two drag handles.
 */
public final class ReceiptLayoutRenderer implements ReceiptLayoutRendered {

	private final ReceiptEditImageFragment fragment;
	private final Drawable[] icons = new Drawable[13];

	/** Fills the fragment's lineOffsets: each lattice's offset is the height of those above it. */
	public ReceiptLayoutRenderer(ReceiptEditImageFragment fragment, byte b) {
		this.fragment = fragment;
		int offset = 0;
		for (LatticeResolver ltr : ReceiptEditImageFragment.getReceipt(fragment).lattices) {
			fragment.lineOffsets.put(ltr, offset);
			offset += ltr.getImageHeight();
		}
	}

	@Override
	public void drawReceiptLayoutItems(Canvas canvas, float scale, float offsetX, float offsetY) {
		if (ReceiptEditImageFragment.isLoadingInProgress(fragment))
			return;
		ReceiptInfo receipt = ReceiptEditImageFragment.getReceipt(fragment);
		Selection selection = ReceiptEditImageFragment.getSelection(fragment);
		for (RecognizedFeature feature : receipt.features) {
			if (feature.ltr == null || !drawFeature(canvas, feature, selection != null && feature == selection.feature ? 0x5500a8c6 : 0x55fff200, scale, offsetX, offsetY))
				continue;
			// the icon's left edge touches the last cell; its diameter is the mean row distance
			int type = RecognitionContentManager.getIndexOfFeatureType(feature);
			if (type < 0 || type >= icons.length)
				continue;
			if (icons[type] == null)
				icons[type] = ReceiptIconRenderer.createSymbolDrawable(type, new ColorDrawable());
			ImageObject last = feature.ltr.get().getLatticeCell(feature.ltLineIndex, feature.endPosOnLine).imageObject;
			float r = feature.ltr.get().getMeanImageDist().y / 2f * scale;
			float cx = offsetX + last.getMaxX() * scale + r, cy = offsetY + (last.getCenterPointY() + fragment.lineOffsets.get(feature.ltr)) * scale;
			icons[type].setBounds((int) (cx - r), (int) (cy - r), (int) (cx + r), (int) (cy + r));
			icons[type].draw(canvas);
		}

		// the border above the first item, then the border below each item
		for (int n = 0; n < receipt.mItems.size(); n++) {
			ReceiptInfo.Item item = receipt.mItems.get(n);
			if (item.lines == null || item.lines.isEmpty())
				continue;
			boolean chosen = selection != null && selection.item == item;
			if (n == 0)
				drawBorder(canvas, item.lines.get(0).first, item.lines.get(0).second - 1, chosen && selection.isStart, scale, offsetX, offsetY);
			FPPair<LatticeResolver, Integer> line = item.lines.get(item.lines.size() - 1);
			drawBorder(canvas, line.first, line.second, chosen && !selection.isStart, scale, offsetX, offsetY);
		}

		if (selection != null && selection.active && selection.feature != null) {
			drawFeature(canvas, selection.feature, 0x6600c853, scale, offsetX, offsetY);
			// handles hang below both ends of the feature; dragging them widens or narrows it
			float h = ReceiptEditImageFragment.handleOffsetPx;
			float left = offsetX + selection.dragMin * scale, right = offsetX + selection.dragMax * scale;
			float leftBottom = offsetY + selection.leftBottom * scale, rightBottom = offsetY + selection.rightBottom * scale;
			Paint paint = ReceiptIconRenderer.createStrokePaint(scale);
			canvas.drawLine(left, offsetY + selection.leftTop * scale, left, leftBottom, paint);
			canvas.drawLine(right, offsetY + selection.rightTop * scale, right, rightBottom, paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(left - h, leftBottom, left, leftBottom + 2 * h, paint);
			canvas.drawRect(right, rightBottom, right + h, rightBottom + 2 * h, paint);
		}
	}

	/** Fills the outline between the borders above and below the feature's cells; false when it has none. */
	private boolean drawFeature(Canvas canvas, RecognizedFeature feature, int color, float scale, float offsetX, float offsetY) {
		Lattice lattice = feature.ltr.get();
		Lattice.LatticeCell first = lattice.getLatticeCell(feature.ltLineIndex, feature.startPosOnLine);
		Lattice.LatticeCell last = lattice.getLatticeCell(feature.ltLineIndex, feature.endPosOnLine);
		if (first == null || last == null)
			return false;
		List<Pixel> outline = lattice.getRowDownHorzBorder(feature.ltLineIndex - 1, first.imageObject.getMinX(), last.imageObject.getMaxX());
		List<Pixel> bottom = lattice.getRowDownHorzBorder(feature.ltLineIndex, first.imageObject.getMinX(), last.imageObject.getMaxX());
		Collections.reverse(bottom);
		outline.addAll(bottom);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		canvas.drawPath(path(outline, fragment.lineOffsets.get(feature.ltr), scale, offsetX, offsetY), paint);
		return !outline.isEmpty();
	}

	private void drawBorder(Canvas canvas, LatticeResolver ltr, int row, boolean chosen, float scale, float offsetX, float offsetY) {
		Lattice lattice = ltr.get();
		Paint paint = ReceiptIconRenderer.createStrokePaint(chosen ? 2 * scale : scale);
		if (chosen)
			paint.setColor(0xffff6d00);
		canvas.drawPath(path(lattice.getRowDownHorzBorder(row, lattice.getMinX(), lattice.getMaxX()), fragment.lineOffsets.get(ltr), scale, offsetX, offsetY), paint);
	}

	private static Path path(List<Pixel> points, int dy, float scale, float offsetX, float offsetY) {
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			float x = offsetX + points.get(i).x * scale, y = offsetY + (points.get(i).y + dy) * scale;
			if (i == 0)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
		}
		return path;
	}
}
