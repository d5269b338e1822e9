/*
 * Paints recognition results over a receipt image made of one or more lattice images stacked
 * vertically. The ReceiptLayoutRendered callback drawReceiptLayoutItems takes the canvas scale and
 * offset and handles each recognized feature in turn. It builds a polygon between two row borders
 * of the feature's lattice, fills it with a translucent color, and adds a marker to the right for
 * some number and date types. It then calls drawItemLines to draw separators between receipt
 * items. Image coordinates are first shifted down by their lattice's entry in lineOffsets, then
 * mapped to the canvas as offset + scale * coordinate.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

import com.brarorex.app.ReceiptImageActivity;
import com.brarorex.app.ReceiptInfo;
import com.brarorex.math.FPPair;
import com.brarorex.math.ImageObject;
import com.brarorex.math.Lattice;
import com.brarorex.math.LatticeResolver;
import com.brarorex.math.Pixel;
import com.brarorex.math.RecognizedDate;
import com.brarorex.math.RecognizedFeature;
import com.brarorex.math.RecognizedNumber;
import com.brarorex.math.RecognizedNumber.SEType;
import com.brarorex.widget.ReceiptImageView.ReceiptLayoutRendered;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReceiptLayoutPainter implements ReceiptLayoutRendered {

	// vertical offset of each lattice image within the stacked receipt
	Map<LatticeResolver, Integer> lineOffsets;
	
	final ReceiptImageActivity activity;

	/**
	 * Gives each lattice the sum of the heights of the lattices before it, in list order; with
	 * heights 1000 and 800 the offsets are 0 and 1000. Every lattice that a feature or item refers
	 * to needs an entry here, because its offset is unboxed to int when used.
	 */
	private ReceiptLayoutPainter(ReceiptImageActivity activity) {
		this.activity = activity;
		lineOffsets = new HashMap<>();
		int offset = 0;
		for(LatticeResolver latticeResWrap : ReceiptImageActivity.getReceiptInfo(activity).lattices) {
			lineOffsets.put(latticeResWrap, offset);
			offset += latticeResWrap.getImageHeight();
		}
		
	}

	public ReceiptLayoutPainter(ReceiptImageActivity activity, byte receiptinfoitem) {
		this(activity);
	}
	
	/**
	 * Same width formula as ReceiptIconRenderer.createStrokePaint, but it reads densityDpi from
	 * the activity on each call.
	 */
	private Paint createStrokePaint(float scale) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff060b69);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth((activity.getResources().
        		getDisplayMetrics().densityDpi / 80f) * (0.5f + 0.5f * scale));
        return paint;
	}
	
	/**
	 * Features without a lattice are skipped. Each feature gets its fill first, then its marker,
	 * and the item lines come last, so they are drawn on top of every highlight.
	 */
	@Override
	public void drawReceiptLayoutItems(Canvas canvas, float scale,
			float offsetX, float offsetY) {
		for (RecognizedFeature feature : ReceiptImageActivity. getReceiptInfo(activity).features) {

            if (feature.ltr == null) {
                continue;
            }
            // Horizontal extent of the feature, from the left edge of its first cell to the right
            // edge of its last cell on the same lattice row.
            int minPosX = feature.ltr.get().getLatticeCell(feature.ltLineIndex, feature.startPosOnLine).imageObject.getMinX();
            int maxPosX = feature.ltr.get().getLatticeCell(feature.ltLineIndex, feature.endPosOnLine).imageObject.getMaxX();
            // The lower border of the row above serves as the top edge of this feature's row; its
            // points are shifted down by the lattice offset in place.
            List<Pixel> prevRowVertBorder = feature.ltr.get().getRowDownHorzBorder(feature.ltLineIndex - 1, minPosX, maxPosX);
            for (int i = 0; i < prevRowVertBorder.size(); i++) {
                short posX = prevRowVertBorder.get(i).x;
                short posY = prevRowVertBorder.get(i).y;
                int yOffsetPix = lineOffsets.get(feature.ltr);
                prevRowVertBorder.set(i, new Pixel(posX, (posY + yOffsetPix)));
            }
            List<Pixel> rowVertBorder = feature.ltr.get().getRowDownHorzBorder(feature.ltLineIndex, minPosX, maxPosX);
            // The feature row's own lower border is appended in reverse. The points then run left
            // to right along the top and right to left along the bottom, tracing one loop that
            // path.close() joins back to its start.
            for (int i = rowVertBorder.size() - 1; i >= 0; i--) {
                short posX = rowVertBorder.get(i).x;
                short posY = rowVertBorder.get(i).y;
                int yOffsetPix = lineOffsets.get(feature.ltr);
                prevRowVertBorder.add(new Pixel(posX, (posY + yOffsetPix)));
            }

            // A feature with an empty outline is not painted.
            if (prevRowVertBorder.isEmpty()) {
                Object[] logArgs = new Object[1];
                logArgs[0] = feature.strValue;
                continue;
            }
            // Converts the outline to canvas coordinates with the same offset + scale * value
            // mapping used for the markers.
            Path path = new Path();
            for (int i = 0; i < prevRowVertBorder.size(); i++) {
                float x = offsetX + scale * prevRowVertBorder.get(i).x;
                float y = offsetY + scale * prevRowVertBorder.get(i).y;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            path.close();
            // The clip replaces any current clip, so the fill covers exactly the polygon. restore
            // removes the clip again before the marker and the next feature are drawn.
            canvas.save();
            canvas.clipPath(path, Region.Op.REPLACE);
            // Unselected features get a translucent yellow wash and the selected one a translucent
            // blue, both at alpha 85 of 255.
            if (feature != ReceiptImageActivity.getSelectedFeature(activity)) {
                canvas.drawARGB(85, 255, 242, 0);
                canvas.restore();
            } else {
                canvas.drawARGB(85, 0, 168, 198);
                canvas.restore();
            }

            // The y component of the lattice's mean image distance serves both as the marker
            // diameter and as its spacing from the feature.
            short imageScale = feature.ltr.get().getMeanImageDist().y;
            ImageObject imageObj = feature.ltr.get().getLatticeCell(feature.ltLineIndex, feature.endPosOnLine).imageObject;

            // The marker center sits half a diameter to the right of the last cell's right edge,
            // so the marker's left rim touches that edge. Vertically it is at the cell's center
            // plus the lattice offset.
            int posX = imageObj.getMaxX() + imageScale / 2;
            int posY = imageObj.getCenterPointY();
            posY += lineOffsets.get(feature.ltr);

            Pixel centerPos = new Pixel(posX, posY);
            // These are exact class checks, so subclasses of RecognizedNumber or RecognizedDate
            // get no marker. Position costs get a plus, discounts a minus, and totals and dates a
            // plain marker; other number types get none.
            if (feature.getClass() == RecognizedNumber.class) {
                RecognizedNumber numberFeature = (RecognizedNumber) feature;
                if (numberFeature.exactType == SEType.POSITION_COST) {
                    drawMarkerAt(canvas, scale, offsetX, offsetY, centerPos, imageScale);
                    float cx = offsetX + centerPos.x * scale, cy = offsetY + centerPos.y * scale;
                    float radius = imageScale / 2f * scale;

                    Paint paint = createStrokePaint(scale);
                    canvas.drawLine(cx - 0.6f * radius, cy, cx + 0.6f * radius, cy, paint);
                    canvas.drawLine(cx, cy - 0.6f * radius, cx, cy + 0.6f * radius, paint);
                } else if (numberFeature.exactType == SEType.POSITION_DISCOUNT) {
                    drawMarkerAt(canvas, scale, offsetX, offsetY, centerPos, imageScale);
                    float cx = offsetX + centerPos.x * scale, cy = offsetY + centerPos.y * scale;
                    float radius = imageScale / 2f * scale;
                    canvas.drawLine(cx - 0.6f * radius, cy, cx + 0.6f * radius, cy, createStrokePaint(scale));
                } else if (numberFeature.exactType == SEType.TOTAL_COST) {
                    drawMarkerAt(canvas, scale, offsetX, offsetY, centerPos, imageScale);
                }
            } else if (feature.getClass() == RecognizedDate.class) {
                drawMarkerAt(canvas, scale, offsetX, offsetY, centerPos, imageScale);
            }
        }

		drawItemLines(canvas, scale, offsetX, offsetY);
		
	}

	/**
	 * Draws one separator along the top edge of the first item and one below the last line of each
	 * item, so n items give n + 1 lines. Each item line is an FPPair whose first is a
	 * LatticeResolver and whose second is an Integer row index, and the casts here depend on that.
	 */
	private void drawItemLines(Canvas canvas, float scale, float offsetX, float offsetY) {
		if (ReceiptImageActivity. getReceiptInfo(activity).mItems.isEmpty()) {
			return;
        }
        List<List<Pixel>> lineBorders = new ArrayList<List<Pixel>>();
        Lattice itemLtr = ((LatticeResolver) ((FPPair) (ReceiptImageActivity. getReceiptInfo(activity).mItems.
        		get(0)).lines.get(0)).first).get();
        // The row just above the first item's first line; its lower border is the top edge of the
        // first item.
        int prevTextLine = ((Integer) ((FPPair) (ReceiptImageActivity. getReceiptInfo(activity).mItems.
        		get(0)).lines.get(0)).second) - 1;
        List<Pixel> firstBorder = new ArrayList<Pixel>();
        lineBorders.add(firstBorder);
        // Borders span the full lattice width from getMinX to getMaxX, not just the item's text.
        for (Pixel p : itemLtr.getRowDownHorzBorder(prevTextLine, itemLtr.getMinX(), itemLtr.getMaxX()))
            firstBorder.add(new Pixel(p.x, p.y + lineOffsets.get(ReceiptImageActivity.getReceiptInfo(activity).mItems.get(0).lines.get(0).first)));
        for (ReceiptInfo.Item item : ReceiptImageActivity. getReceiptInfo(activity).mItems) {
            // Only the item's last line is used, because its lower border closes the item.
            FPPair itemLine = (FPPair) item.lines.get(item.lines.size() - 1);
            List<Pixel> lineBorder = ((LatticeResolver) itemLine.first).get().getRowDownHorzBorder((Integer) itemLine.second,
                    ((LatticeResolver) itemLine.first).get().getMinX(), ((LatticeResolver) itemLine.first).get().getMaxX());
            for (int i = 0; i < lineBorder.size(); i++) {
                short posX = lineBorder.get(i).x;
                short posY = lineBorder.get(i).y;
                int yOffsetPix = lineOffsets.get(itemLine.first);
                lineBorder.set(i, new Pixel(posX, (posY + yOffsetPix)));
            }
            lineBorders.add(lineBorder);
        }
        Paint paint = createStrokePaint(scale);
        for (List<Pixel> lineBorder : lineBorders) {
            if (lineBorder == null) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < lineBorder.size(); i++) {
                float x = offsetX + scale * (lineBorder.get(i)).x;
               // Moves each point down by half the stroke width, so the stroke's top edge lies on
               // the border instead of being centered on it.
               float y = offsetY + scale * (lineBorder.get(i)).y +
                		paint.getStrokeWidth() / 2;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, paint);
        }

	}

	/**
	 * Marker disc in white at alpha 160, more opaque than the alpha 80 icon backgrounds, followed
	 * by the outline. markerDiameter is in image units and is scaled like the center.
	 */
	private void drawMarkerAt(Canvas canvas, float scale, float offsetX,
			float offsetY, Pixel centerPos, int markerDiameter) {
		Paint paint = new Paint();
        paint.setColor(0xffffffff);
        paint.setAlpha(160);
        float cx = offsetX + centerPos.x * scale, cy = offsetY + centerPos.y * scale;
        float radius = markerDiameter / 2f * scale;
        canvas.drawCircle(cx, cy, radius, paint);
        canvas.drawCircle(cx, cy, radius, createStrokePaint(scale));
		
	}

}
