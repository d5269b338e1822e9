/*
 * Keeps a lazily loaded, sorted in-memory list of categories from the content provider, plus a map
 * by id, and answers lookups by name or id from that cache. Creating a category by name picks the
 * palette color used least among top-level categories, inserts the row through the provider and
 * adds it to the cache. Colors resolve through the parent and fall back to grey, and they drive
 * generated ring-shaped icon bitmaps, tinted button drawables and button text colors. Deleting
 * reassigns receipt items and commodities in one batch before removing the row, and reload empties
 * the cache so the next access queries again.
 */
package com.brarorex.math;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.Cursor;
import org.sqlite.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.RemoteException;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.R;
import com.brarorex.app.db.DBHelper;
import com.brarorex.app.db.BraroRexProvider;
import com.brarorex.app.db.category.CategoryColumns;
import com.brarorex.app.db.category.CategoryContentValues;
import com.brarorex.app.db.category.CategoryCursor;
import com.brarorex.app.db.category.CategorySelection;
import com.brarorex.app.db.commodity.CommodityColumns;
import com.brarorex.app.db.receiptitem.ReceiptItemColumns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import org.apache.commons.lang.StringUtils;

public class Category {

	/**
	 * Returned by getColor whenever neither the category nor its parent has a color (stored as 0),
	 * and used for the no-category and multi icons.
	 */
	public static int greyColor = 0xffd9d9d9;
	/**
	 * Second wedge color in icons drawn by getIconMulti.
	 */
	public static int greyColor2 = 0xffe9e9e9;
	private static Typeface labelTypeface = Typeface.create("sans-serif-medium", Typeface.BOLD);
	/**
	 * Drawn when the class loads, so BraroRexApp.mContext must be set before Category is first used.
	 */
	public static final Bitmap imageNoCategory = drawIcon(Category.greyColor, " ?");
	/**
	 * Icons from getIconMulti keyed by their padded name; with weak keys an entry can disappear
	 * once its key string is unreachable, and the icon is then redrawn on demand.
	 */
	private static Map iconCache = new WeakHashMap();

	/**
	 * Candidate colors for new categories, written as signed ARGB ints.
	 */
	public static int[] paletteColors = { -7482425, -3347515, -4989335, -4461, -77, -150430, -289142, -433325, -209435,
			-1590090, -4423552, -4423491, -8750337, -8733185, -8343085, };

	/**
	 * Raw stored color, where 0 means none; callers read it through getColor, which applies the
	 * parent and the grey fallback.
	 */
	private int color;
	public Long id;
	public String name;
	public Bitmap image;
	public int textColorOnLightBG;
	private Category parent;
	/**
	 * Id read from the database; getParent turns it into the parent object on first use.
	 */
	private Long parentId;
	public int usageAll;
	public int usageRecent;

	/**
	 * Both are null until loaded and are set back to null by reload or a failed load.
	 */
	private static List<Category> categories = null;
	private static Map categoriesById = null;

	public static List<Category> getCategories() {
		if (categories == null)
			loadCategories();
		return categories;
	}

	/**
	 * Does nothing once loaded; after a failure the cache stays unloaded, so a later call queries
	 * again.
	 */
	private static void loadCategories() {
		if (categories == null) {
			categories = new ArrayList();
			categoriesById = new HashMap();

			CategoryCursor cursor = new CategorySelection().query(BraroRexApp.mContext.getContentResolver());
			try {
				while (cursor.moveToNext()) {
					Category category = new Category();
					category.id = cursor.getId();
					categories.add(category);
					categoriesById.put(category.id, category);
					category.name = cursor.getCategoryName();
					Integer color = cursor.getCategoryColor();
					// A missing color becomes 0, which getColor shows as grey.
					category.color = color != null ? color.intValue() : 0;
					category.parentId = cursor.getCategoryParent();
				}
			} catch (Exception e) {
				e.printStackTrace();
				categories = null;
				categoriesById = null;
				throw new RuntimeException(e);
			} finally {
				cursor.close();
			}
			// Sorting waits until every row is read, because the comparator finds parents through
			// getParent, which searches this list.
			sortCategories();
		}
	}

	/**
	 * Adds the same amount to both the all-time and the recent counter.
	 */
	public static void addCategoryUsage(Category category, int addTo) {
		category.usageAll += addTo;
		category.usageRecent += addTo;
	}

	/**
	 * Matches case-insensitively by comparing upper-cased names, skips blank names and returns the
	 * first hit in sorted order, or null for a null or unknown name.
	 */
	public static Category getCategory(String name) {
		if (name != null) {
			Iterator iterator = getCategories().iterator();
			while (iterator.hasNext()) {
				Category category = (Category) iterator.next();
				if (StringUtils.isNotBlank(category.name)) {
					if (category.name.toUpperCase().equals(name.toUpperCase()))
						return category;
				}
			}
		}
		return null;
	}

	/**
	 * Returns an existing category whose name matches case-insensitively; otherwise creates,
	 * stores and caches a new top-level one.
	 */
	public static Category saveCategoryIfNotExists(String name) {
		if (name != null) {
			Iterator iterator = getCategories().iterator();
			while (iterator.hasNext()) {
				Category category = (Category) iterator.next();
				if (category.name.toUpperCase().equals(name.toUpperCase()))
					return category;
			}
			Category category = new Category();
			category.name = name;

			// count how many top-level categories already use each palette color
			int[] usages = new int[paletteColors.length];
			Iterator iter2 = getCategories().iterator();
			while (iter2.hasNext()) {
				Category next = (Category) iter2.next();
				// Each top-level category counts toward at most one palette entry, the first equal
				// one; subcategories count toward none.
				for (int n = 0; n < paletteColors.length; n++) {
					if (next.parent != null) // is a subcategory
						continue;
					if (next.getColor() == paletteColors[n]) {
						usages[n]++;
						break;
					}
				}
			}
			int min = Integer.MAX_VALUE;
			for (int n = 0; n < usages.length; n++) {
				if (usages[n] < min)
					min = usages[n];
			}
			// Collects every color tied for the lowest count; if all 15 are unused, min is 0 and
			// one of the 15 is drawn at random.
			List minIndexes = new ArrayList();
			for (int n = 0; n < paletteColors.length; n++) {
				if (usages[n] == min)
					minIndexes.add(paletteColors[n]);
			}
			if (minIndexes.size() == 1)
				category.color = (Integer) minIndexes.get(0);
			else {
				Random random = new Random();
				category.color = (Integer) minIndexes.get(random.nextInt(minIndexes.size()));
			}

			Uri uri = new CategoryContentValues().putCategoryName(category.name).putCategoryColor(category.color).insert(BraroRexApp.mContext.getContentResolver());
			// The new row id is read from the URI the insert returns.
			category.id = ContentUris.parseId(uri);
			// Added at the front without re-sorting.
			categories.add(0, category);
			categoriesById.put(category.id, category);
			return category;
		}
		return null;
	}

	public void rename(String newName) {

	}

	/**
	 * Draws on first use and keeps the result; setColor, setName and setParent clear it.
	 */
	public Bitmap getIconBitmap() {
		if (image == null)
			image = drawIcon(getColor(), name);
		return image;
	}
	
	/**
	 * The trimmed name with a leading space is both the cached key and the text drawn, on a grey
	 * icon with an extra light-grey wedge.
	 */
	public static Bitmap getIconMulti(String name) {
		name = " " + name.trim();
		Bitmap bitmap = (Bitmap) iconCache.get(name);
		if (bitmap == null) {
			bitmap = drawIcon(greyColor, name, greyColor2);
			iconCache.put(name, bitmap);
		}
		return bitmap;
	}


	public Drawable getButtonDrawable() {
		if (getColor() == 0) {
			return BraroRexApp.mContext.getResources().getDrawable(R.drawable.btn_default_tag).mutate();
		}

		Drawable d = BraroRexApp.mContext.getResources().getDrawable(R.drawable.btn_default_tag).mutate();
		// SRC_IN keeps the drawable's shape and replaces its color with the resolved category
		// color; mutate stops the tint reaching other drawables loaded from the same resource.
		d.setColorFilter(getColor(), PorterDuff.Mode.SRC_IN);
		return d.mutate();
	}

	/**
	 * When the category, or for a subcategory its parent, has a color, returns that hue with HSV
	 * value forced to 0.4; otherwise returns the app's input text color.
	 */
	public int getButtonTextColor() {
		if (!(parent == null && color == 0)) {
			if (!(parent != null && parent.color == 0)) {
				float[] values = new float[3];
				Color.colorToHSV(getColor(), values);
				{
					values[2] = 0.4f;
				}
				return Color.HSVToColor(values);
			}
		}
		return BraroRexApp.mContext.getResources().getColor(R.color.enter_exp_input);
	}

	/**
	 * Draws a 48dp square with a 40dp ring: a 60-degree wedge from twelve o'clock in the given
	 * color, one further wedge per extra color, a hollowed center, a darker outline and an
	 * optional upper-cased label cut into the ring.
	 */
	private static Bitmap drawIcon(int color, String name, int... extra) {
		float hsv[] = new float[3];
		Color.colorToHSV(color, hsv);
		// Darker shade used for the outline and the label.
		hsv[2] *= 0.75f; // 75 %
		int color2 = Color.HSVToColor(hsv);

		int density = BraroRexApp.mContext.getResources().getDisplayMetrics().densityDpi;

		// Converts dp to pixels; at 320 dpi the bitmap is 96 px and the ring 80 px.
		int size = Math.round(48f * density / 160);
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		float sizeFloat = 40f * density / 160;
		sizeFloat = Math.round(sizeFloat);
		Canvas c = new Canvas(b);

		// Centers the ring square, from 8 to 88 px at 320 dpi.
		RectF rect = new RectF((size - sizeFloat) / 2, (size - sizeFloat) / 2, (size + sizeFloat) / 2, (size + sizeFloat) / 2);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		c.drawArc(rect, -90, 60, true, paint);
		if (extra != null)
			for (int n = 0; n < extra.length; n++) {
				paint.setColor(extra[n]);
				// Wedge n begins at 60(n+1)-90 degrees, so the first extra color starts at -30,
				// right after the main wedge.
				c.drawArc(rect, 60 * (n + 1) - 90, 60, true, paint);
			}

		Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clearPaint.setColor(0x00000000);

		/*
		 * PorterDuffXfermodeMULTIPLY - Multiplies the color and alpha channels of the source with the destination. This can only make the result darker. ADD -
		 * Saturate(S + D) CLEAR - [0, 0] DARKEN - [Sa + Da - Sa.Da, Sc.(1 - Da) + Dc.(1 - Sa) + min(Sc, Dc)] DST - [Da, Dc] DST_ATOP - [Sa, Sa.Dc + Sc.(1 - Da)] DST_IN -
		 * [Sa . Da, Sa . Dc] DST_OUT - [Da . (1 - Sa), Dc . (1 - Sa)] DST_OVER - [Sa + Da - Sa.Da, Dc + Sc.(1 - Da)] LIGHTEN - [Sa + Da - Sa.Da, Sc.(1 - Da) + Dc.(1 -
		 * Sa) + max(Sc, Dc)] MULTIPLY - [Sa.Da, Sc.Dc] SCREEN - [Sa + Da - Sa.Da, Sc + Dc - Sc.Dc] SRC - [Sa, Sc] SRC_ATOP - [Da, Sc.Da + (1 - Sa).Dc] SRC_IN - [Sa.Da, Sc.Da] SRC_OUT -
		 * [Sa . (1 - Da), Sc . (1 - Da)] SRC_OVER - [Sa + Da - Sa.Da, Sa.Sc + (1 - Sa).Dc] XOR - [Sa + Da - 2.Sa.Da, Sc.(1 - Da) + (1 - Sa).Dc]
		 */
		clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clearPaint.setColor(0xffffffff);
		// CLEAR makes drawn pixels transparent whatever the paint color.
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// Inner radius is 0.28 of the ring size, leaving a band 0.22 of it wide: 80 px gives 22.4
		// inside a 40 px outer radius.
		float radius = (sizeFloat - 0.22f * sizeFloat * 2) / 2;
		c.drawCircle(size / 2f, size / 2f, radius, clearPaint);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.BUTT);
		float strokeWidth = density / 160f * 1.75f;
		paint.setStrokeWidth(strokeWidth);
		// Inset by half the stroke so its outer edge lies on the ring's edge; stroke is 1.75dp,
		// 3.5 px at 320 dpi.
		c.drawCircle(size / 2f, size / 2f, sizeFloat / 2 - strokeWidth / 2, paint);

		if (name != null) {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(12f * density / 160);
			paint.setColor(color2);
			paint.setTypeface(labelTypeface);
			name = name.toUpperCase();
			float textWidth = paint.measureText(name);
			// Removes the last character until the label fits the bitmap width; an empty string
			// measures 0 and ends the loop.
			while (textWidth > size) {
				name = name.substring(0, name.length() - 1);
				textWidth = paint.measureText(name);
			}

			// A short non-empty label still gets a cleared band at least half the ring wide.
			if (textWidth > 0 && textWidth < sizeFloat / 2) {
				textWidth = sizeFloat / 2;
			}

			Path insideCircle = new Path();
			insideCircle.addOval(rect, Path.Direction.CW);

			// Labels at least 39dp wide (78 px at 320 dpi) clear a band across the whole bitmap.
			if (textWidth >= 39f * density / 160)
				textWidth = size;
			// Band runs from 35% to 80% of the ring height and is erased so the label sits on
			// transparency; its baseline is 5dp above the band bottom.
			RectF rect2 = new RectF(0, rect.top + (float) 0.35 * sizeFloat, textWidth, rect.top + (float) 0.8 * sizeFloat);
			c.drawRect(rect2, clearPaint);
			c.drawText(name, 0, rect.top + (float) 0.8 * sizeFloat - 5f * density / 160, paint);
		}

		return b;
	}

	/**
	 * Clears the icon so it is redrawn in the new color.
	 */
	public void setColor(int color) {
		this.color = color;
		image = null;
	}

	public static Category newEmptyCategory() {
		return new Category();
	}

	/**
	 * Loads the cache if needed; a null or unknown id gives null.
	 */
	public static Category getCategoryById(Long categoryId) {
		if (categoryId == null)
			return null;
		loadCategories();
		return (Category) categoriesById.get(categoryId);
	}

	/**
	 * Next access to the categories queries the provider again.
	 */
	public static void reload() {
		categories = null;
		categoriesById = null;
	}

	/**
	 * Does nothing for an unsaved category. The batch sets the category of matching receipt items
	 * and commodities to the replacement id, or null, then deletes the row; the cache changes only
	 * after applyBatch returns without throwing.
	 */
	public static void deleteCategory(Category item, Category replaceWith) throws OperationApplicationException, RemoteException {
		if (item.id == null) {
		} else {
			ArrayList ops = new ArrayList();
			ops.add(ContentProviderOperation.newUpdate(BraroRexProvider.notify(ReceiptItemColumns.CONTENT_URI, false)).withSelection("category=?", new String[] { item.id.toString() })
					.withValue("category", replaceWith == null ? null : replaceWith.id).build());
			ops.add(ContentProviderOperation.newUpdate(BraroRexProvider.notify(CommodityColumns.CONTENT_URI, false)).withSelection("category=?", new String[] { item.id.toString() })
					.withValue("category", replaceWith == null ? null : replaceWith.id).build());
			ops.add(ContentProviderOperation.newDelete(BraroRexProvider.notify(CategoryColumns.CONTENT_URI, false)).withSelection("" + CategoryColumns._ID + "=?", new String[] { item.id.toString() }).build());
			BraroRexApp.mContext.getContentResolver().applyBatch("com.brarorex.provider", ops);

			if (categories != null) {
				categories.remove(item);
				categoriesById.remove(item.id);
			}
		}
	}

	/**
	 * An insert leaves id unset and reloads the cache so the new row is read back with its id; an
	 * update writes by id and leaves the cache as is.
	 */
	public void saveToDB() {
		CategoryContentValues v = new CategoryContentValues();
		v.putCategoryName(name);
		v.putCategoryParent(parentId == null ? null : parentId);
		v.putCategoryColor(color);
		if (id == null) {
			v.insert(BraroRexApp.mContext.getContentResolver());
			Category.reload();
		} else {
			v.update(BraroRexApp.mContext.getContentResolver(), new CategorySelection().id(id));
		}
	}

	/**
	 * Clears the icon and re-sorts, since the sort key includes the name.
	 */
	public void setName(String name) {
		this.name = name;
		this.image = null;
		sortCategories();
	}

	/**
	 * A subcategory shows its parent's raw color; a raw 0 becomes greyColor, so a parent with no
	 * color makes its children grey.
	 */
	public int getColor() {
		int thisColor;
		if (getParent() == null) {
			thisColor = this.color;
		} else
			thisColor = getParent().color;
		if (thisColor == 0)
			return Category.greyColor;
		else
			return thisColor;
	}

	/**
	 * Finds the parent by a linear scan of the cache, skipping this object; if none is found it
	 * stays null and the search is repeated next call.
	 */
	public Category getParent() {
		if (parent == null && parentId != null) {
			Iterator iter = getCategories().iterator();
			while (iter.hasNext()) {
				Category cat = (Category) iter.next();
				if (cat == this)
					continue;
				if (cat.id.equals(parentId)) {
					parent = cat;
					break;
				}
			}
		}
		return parent;
	}

	/**
	 * Re-assigning the same parent does nothing; otherwise updates parentId, clears the icon and
	 * re-sorts, without saving.
	 */
	public void setParent(Category parent) {
		if (this.parent != parent) {
			this.parent = parent;
			if (parent == null)
				this.parentId = null;
			else
				this.parentId = parent.id;
			this.image = null;
			sortCategories();
		}
	}

	/**
	 * Top-level keys are name plus id and subcategory keys are parent name, parent id and name, so
	 * children follow their parent: "Food" with id 3 gives "Food3", and its child "Fruit" gives
	 * "Food3Fruit". Comparison ignores case.
	 */
	private static void sortCategories() {
		if (categories == null)
			return;
		Collections.sort(categories, new Comparator() {
			public int compare(Object o1, Object o2) {
				Category cat1 = (Category) o1;
				Category cat2 = (Category) o2;
				String s1, s2;

				if (cat1.getParent() != null) {
					s1 = "";
					s1 += cat1.getParent().name != null ? cat1.getParent().name : "";
					s1 += cat1.getParent().id;
					s1 += cat1.name != null ? cat1.name : "";
				} else {
					s1 = "";
					s1 += cat1.name != null ? cat1.name : "";
					s1 += cat1.id;
				}

				if (cat2.getParent() != null) {
					s2 = "";
					s2 += cat2.getParent().name != null ? cat2.getParent().name : "";
					s2 += cat2.getParent().id;
					s2 += cat2.name != null ? cat2.name : "";
				} else {
					s2 = "";
					s2 += cat2.name != null ? cat2.name : "";
					s2 += cat2.id;
				}
				return s1.compareToIgnoreCase(s2);
			}
		});
	}

	/**
	 * Counts receipt items that reference this id by querying the database directly, not through
	 * the provider; an unsaved category gives 0.
	 */
	public int getUsageInPurchasesCount() {
		if (id == null)
			return 0;
		SQLiteDatabase db = DBHelper.getInstance(BraroRexApp.mContext).getReadableDatabase();
		Cursor cursor = db.rawQuery(String.format("select count(*) from %s where %s=%d", "receipt_item", "category", id), null);
		try {
			while (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}

		return 0;
	}

	/**
	 * Same count as getUsageInPurchasesCount, taken over the commodity table.
	 */
	public int getUsageInCommoditiesCount() {
		if (id == null)
			return 0;
		SQLiteDatabase db = DBHelper.getInstance(BraroRexApp.mContext).getReadableDatabase();
		Cursor cursor = db.rawQuery(String.format("select count(*) from %s where %s=%d", "commodity", "category", id), null);
		try {
			while (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}

		return 0;
	}

}
