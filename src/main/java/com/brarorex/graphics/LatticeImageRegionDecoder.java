/*
 * Decodes rectangles of one lattice's source image into bitmaps, with each rectangle given in
 * rotated display coordinates. The constructor opens a BitmapRegionDecoder on the lattice's image
 * URI and builds a rotation matrix from the stored rotation code. decodeRegion maps each request
 * back into stored image coordinates, decodes it and rotates the result upright. On request, it
 * lays translucent grey over the parts above and below this lattice's rows when neighbouring
 * lattices exist, using the areas traced by the two clip path builders. The static helper decodes
 * a receipt item's image and stacks two crops when the item spans two lattices.
 */
package com.brarorex.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;

import com.brarorex.app.ReceiptInfo;
import com.brarorex.math.LatticeResolver;
import com.brarorex.math.Pixel;

import java.io.InputStream;
import java.util.List;

public class LatticeImageRegionDecoder {
	private BitmapRegionDecoder regionDecoder;
	private Matrix rotationMatrix;
	private LatticeResolver resolver;
	private ReceiptInfo receiptInfo;
	
	/**
	 * Both stay true without receipt info, so a lone lattice never gets greyed edges.
	 */
	private boolean isFirst = true, isLast = true;
	
	private Paint borderPaint;
	
	public LatticeImageRegionDecoder(Context context, LatticeResolver resolver, ReceiptInfo receiptInfo) {
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStrokeWidth(4f);
		borderPaint.setColor(0xff060b69);
		borderPaint.setStyle(Paint.Style.STROKE);
		
		this.resolver = resolver;
		this.receiptInfo = receiptInfo;
		
		if(receiptInfo != null) {
			// The lattice's position in the receipt's list decides which edges border another
			// lattice and get greyed.
			isFirst = receiptInfo.lattices.indexOf(resolver) == 0;
			isLast = receiptInfo.lattices.indexOf(resolver) == receiptInfo.lattices.size()-1;
		}
		
		// Any failure opening or decoding the stream leaves regionDecoder null, and decodeRegion
		// then returns null.
		try (InputStream in = context.getContentResolver().openInputStream(resolver.getImageUri())) {
			regionDecoder = BitmapRegionDecoder.newInstance(in, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(regionDecoder != null) {
			rotationMatrix = new Matrix();
			// Codes 1 to 3 rotate by 90, 180 and 270 degrees; any other code leaves the matrix as
			// identity.
			switch(resolver.getImageRotation()) {
			case 1:
				rotationMatrix.postRotate(90);
				break;
			case 2:
				rotationMatrix.postRotate(180);
				break;
			case 3:
				rotationMatrix.postRotate(270);
				break;
			}
		}
	}
	
	/**
	 * Returns null when no decoder exists or the region is empty. The parts belonging to the
	 * previous / next lattice are greyed only when greyNeighbours is true, and it then reads
	 * options.inSampleSize.
	 */
	public Bitmap decodeRegion(Rect region, BitmapFactory.Options options, boolean greyNeighbours, boolean blur, boolean both) {
		if(regionDecoder == null || region.isEmpty()) {
			return null;
		}
		
		// Maps the display rectangle back into the stored image; for example, code 2 with width
		// 1000 and height 2000 turns (0,0,100,50) into (899,1949,999,1999).
		Rect sourceRegion = region;
		switch(resolver.getImageRotation()) {
		case 1:
			sourceRegion = new Rect(region.top, resolver.getImageWidth() - region.right - 1, region.bottom, resolver.getImageWidth() - region.left - 1);
			break;
		case 2:
			sourceRegion = new Rect(resolver.getImageWidth() - region.right - 1, resolver.getImageHeight() - region.bottom - 1, resolver.getImageWidth() - region.left - 1, resolver.getImageHeight() - region.top - 1);
			break;
		case 3:
			sourceRegion = new Rect(resolver.getImageHeight() - region.bottom - 1, region.left, resolver.getImageHeight() - region.top - 1, region.right);
			break;
		}
		
		Bitmap bmp = regionDecoder.decodeRegion(sourceRegion, options);
		if(rotationMatrix != null) {
			// Turns the decoded pixels to the display orientation that the region was given in.
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), rotationMatrix, false);
		}
		// Canvas drawing below needs a mutable bitmap, so an immutable result is copied and the
		// original recycled.
		if(!bmp.isMutable()) {
			Bitmap b = bmp.copy(Bitmap.Config.ARGB_8888, true);
			bmp.recycle();
			bmp = b;
		}
		if(greyNeighbours) {
			Canvas canvas = new Canvas(bmp);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			// grey out the parts that belong to the previous / next lattice
			if(!isFirst) {
				// Clips to the area between the image top and the border above this lattice's
				// rows, then fills it with translucent grey.
				canvas.clipPath(buildTopClipPath(region, options.inSampleSize), Region.Op.REPLACE);
				canvas.drawARGB(200, 200, 200, 200);
			}
			if(!isLast) {
				// REPLACE discards the top clip, so the bottom area is clipped on its own rather
				// than intersected with it.
				canvas.clipPath(buildBottomClipPath(region, options.inSampleSize), Region.Op.REPLACE);
				canvas.drawARGB(200, 200, 200, 200);
			}
		}
		return bmp;
	}

	private Path buildTopClipPath(Rect region, int inSampleSize) {
		// The border list is extended in place, so it must be modifiable; the two top corners
		// close the shape and the first point is added again at the end.
		List points = resolver.get().getRowDownHorzBorder(resolver.get().getMinI() - 1, 0, resolver.getImageWidth());
		points.add(new Pixel(resolver.getImageWidth()-1, 0));
		points.add(new Pixel(0, 0));
		points.add(points.get(0));

		Path p = new Path();
		// The loop skips the repeated first point, and close() draws that closing edge instead.
		for(int i = 0; i < points.size()-1; i++) {
			float x1, y1;
			// Shifts from full-image coordinates to the decoded bitmap's origin and scales by the
			// sample size; for example, x 500 with region.left 100 and inSampleSize 2 gives 200.
			x1 = ((float)((Pixel)points.get(i)).x - region.left) / inSampleSize;
			y1 = ((float)((Pixel)points.get(i)).y - region.top) / inSampleSize;
			if(i == 0) {
				p.moveTo(x1, y1);
			} else {
				p.lineTo(x1, y1);
			}
		}
		p.close();
		
		return p;
	}
	
	private Path buildBottomClipPath(Rect region, int inSampleSize) {
		// Same shape as the top path, but built from the border below row getMaxI() and the two
		// bottom corners, so it covers the next lattice's area.
		List points = resolver.get().getRowDownHorzBorder(resolver.get().getMaxI(), 0, resolver.getImageWidth());
		points.add(new Pixel(resolver.getImageWidth()-1, resolver.getImageHeight()-1));
		points.add(new Pixel(0, resolver.getImageHeight()-1));
		points.add(points.get(0));

		Path p = new Path();
		for(int i = 0; i < points.size()-1; i++) {
			float x1, y1;
			x1 = ((float)((Pixel)points.get(i)).x - region.left) / inSampleSize;
			y1 = ((float)((Pixel)points.get(i)).y - region.top) / inSampleSize;
			if(i == 0) {
				p.moveTo(x1, y1);
			} else {
				p.lineTo(x1, y1);
			}
		}
		p.close();
		
		return p;
	}

	/**
	 * Returns null when the item has no lines; no receipt info is passed, so nothing in the crops
	 * is greyed.
	 */
	public static Bitmap decodeImageForReceiptItem(Context context, ReceiptInfo.Item item, int page) {
		if(item.lines != null) {
			// When the first and last lines share a lattice, one crop is enough; otherwise the
			// second crop comes from the minX2 to maxY2 bounds on the last line's lattice.
			if(item.lines.get(0).first == item.lines.get(item.lines.size()-1).first) {
				return new LatticeImageRegionDecoder(context, item.lines.get(0).first, null).decodeRegion(new Rect(item.minX, item.minY, item.maxX, item.maxY), null, false, false, false);
			} else {
				Bitmap bmp1 = new LatticeImageRegionDecoder(context, item.lines.get(0).first, null).decodeRegion(new Rect(item.minX, item.minY, item.maxX, item.maxY), null, false, false, false);
				Bitmap bmp2 = new LatticeImageRegionDecoder(context, item.lines.get(item.lines.size()-1).first, null).decodeRegion(new Rect(item.minX2, item.minY2, item.maxX2, item.maxY2), null, false, false, false);
				if(bmp1 == null && bmp2 == null) {
					return null;
				}
				// If only one crop decodes, it is returned alone.
				if(bmp1 != null && bmp2 == null) {
					return bmp1;
				}
				if(bmp1 == null && bmp2 != null) {
					return bmp2;
				}
				// Stacks the crops vertically, each centred horizontally on grey; for example,
				// widths 300 and 200 give a 300-wide bitmap with the second crop drawn at x 50.
				int maxWidth = Math.max(bmp1.getWidth(), bmp2.getWidth());
				Bitmap complete = Bitmap.createBitmap(maxWidth, bmp1.getHeight() + bmp2.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(complete);
				canvas.drawColor(0xffcccccc);
				canvas.drawBitmap(bmp1, maxWidth/2 - bmp1.getWidth()/2, 0, null);
				canvas.drawBitmap(bmp2, maxWidth/2 - bmp2.getWidth()/2, bmp1.getHeight(), null);
				return complete;
			}
		}
		return null;
	}
	
}
