/*
 * Serves a whole receipt as one tall image by stacking its lattices vertically behind the receipt
 * image view's Decoder interface. The constructor sums the lattice heights and takes the widest
 * lattice as the width. decodeRegion splits a requested rectangle into per-lattice pieces and
 * hands each piece to a cached LatticeImageRegionDecoder, which greys the neighbouring areas.
 */
package com.brarorex.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Pair;

import com.brarorex.app.ReceiptInfo;
import com.brarorex.math.LatticeResolver;
import com.brarorex.widget.ReceiptImageView.Decoder;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class ReceiptRegionDecoder implements Decoder {
	
	private int maxWidth, totalHeight;
	
	private ReceiptInfo receiptInfo;
	private Context context;

	/**
	 * Weak keys let a lattice's decoder be dropped once its resolver is no longer reachable
	 * elsewhere.
	 */
	private WeakHashMap decoderCache = new WeakHashMap();
	
	public ReceiptRegionDecoder(ReceiptInfo receiptInfo, Context context) {
		this.context = context;
		this.receiptInfo = receiptInfo;
		totalHeight = 0;
		maxWidth = 0;
		for(LatticeResolver l : receiptInfo.lattices) {
			totalHeight += l.getImageHeight();
			if(l.getImageWidth() > maxWidth) {
				maxWidth = l.getImageWidth();
			}
		}
	}

	private LatticeImageRegionDecoder getDecoder(LatticeResolver l) {
		LatticeImageRegionDecoder d = (LatticeImageRegionDecoder) decoderCache.get(l);
		if(d == null) {
			d = new LatticeImageRegionDecoder(context, l, receiptInfo);
			decoderCache.put(l, d);
		}
		return d;
	}
	
	@Override
	public Bitmap decodeRegion(Rect region, BitmapFactory.Options options) {
		// lattices are stacked vertically; collect the part of each one that the region covers
		List segments = new ArrayList();
		int latticeTop = 0;
		for(LatticeResolver l : receiptInfo.lattices) {
			Rect lRegion = new Rect(0, latticeTop, l.getImageWidth(), l.getImageHeight() + latticeTop);
			// intersect clips lRegion to the request in place, and subtracting latticeTop gives
			// lattice-local rows; for example, heights 1000 and 800 with request rows 900 to 1100
			// yield rows 900 to 1000 and 0 to 100.
			if(lRegion.intersect(region)) {
				lRegion.top -= latticeTop;
				lRegion.bottom -= latticeTop;
				Pair p = new Pair(l, lRegion);
				segments.add(p);
			}
			latticeTop += l.getImageHeight();
		}
		
		if(segments.size() != 1) {
			// Zero or several pieces are drawn top to bottom on a grey bitmap sized to the request
			// divided by the sample size.
			Bitmap b = Bitmap.createBitmap(region.width() / options.inSampleSize, region.height() / options.inSampleSize, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			c.drawColor(0xffcccccc);
			int y = 0;
			for(Object o : segments) {
				Pair p = (Pair) o;
				Bitmap b2 = getDecoder((LatticeResolver) p.first).decodeRegion((Rect)p.second, options, true, true, true);
				if(b2 != null) {
					c.drawBitmap(b2, 0, y, null);
					y+= b2.getHeight();
					b2.recycle();
				} else {
					// A piece that fails to decode still moves y forward, so its band stays grey.
					y += ((Rect)p.second).height() / options.inSampleSize;
				}
			}
			return b;
		} else {
			return getDecoder((LatticeResolver)((Pair)segments.get(0)).first).decodeRegion((Rect)((Pair)segments.get(0)).second, options, true, true, true);
		}
	}

	@Override
	public int getHeight() {
		return totalHeight;
	}

	@Override
	public int getWidth() {
		return maxWidth;
	}

}
