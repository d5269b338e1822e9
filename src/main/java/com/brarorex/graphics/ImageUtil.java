/*
 * Tints drawable resources with a colour resource and keeps one tinted drawable per image and
 * colour pair.
 */
package com.brarorex.graphics;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.brarorex.app.BraroRexApp;

import java.util.HashMap;
import java.util.Map;

public class ImageUtil {

	private static Map tintCache = new HashMap();
	
	public static Drawable getTintedDrawable(int img, int color) {
		// Pair equality covers both ids, so a repeat call returns the cached instance.
		Pair p = new Pair(img, color);
		Drawable d = (Drawable) tintCache.get(p);
		if(d == null) {
			d = BraroRexApp.mContext.getResources().getDrawable(img).mutate();
			d.setColorFilter(BraroRexApp.mContext.getResources().getColor(color), PorterDuff.Mode.SRC_IN);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			tintCache.put(p, d);
		}
		return d;
	}
	
}
