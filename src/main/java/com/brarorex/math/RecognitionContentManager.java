package com.brarorex.math;

import com.brarorex.app.ReceiptInfo;
import com.brarorex.app.ReceiptInfo.Item;
import com.brarorex.math.RecognitionTextFinder.FoundText;
import com.brarorex.math.RecognizedFeature.ElementRecognitionConfidence;
import com.brarorex.math.RecognizedNumber.SEType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import unnamed.DateRecognizer;
import unnamed.ObjectBounds;

/**
 * Turns the recognised lattices of a receipt's pictures into its content (seller, date, items and
 * totals), and keeps the items and totals in step with the features and item borders the user
 * edits. An item covers a run of lines (item.lines); its values come from the position numbers
 * on those lines.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class RecognitionContentManager {
	/** Prefers letters to the digits that look like them, for names. */
	private static final RecognitionTextFinder LETTERS = RecognitionTextFinder.ofPatterns(false,
			"АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюяABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");

	public ReceiptInfo extractReceiptContentFromLattices(UUID receiptId, List<LatticeResolver> latticeResolvers) throws Exception {
		ReceiptInfo receipt = new ReceiptInfo(receiptId);
		receipt.lattices = latticeResolvers;
		List<Lattice> lattices = LatticeResolver.unwrapList(latticeResolvers);
		// pictures of one receipt overlap: the lines a picture repeats from the one before are cut
		for (int k = 1; k < lattices.size(); k++)
			cutOverlap(lattices.get(k - 1), lattices.get(k));

		SumElementFinder finder = new SumElementFinder();
		for (Lattice lattice : lattices)
			finder.addLattice(lattice);
		finder.extractNumbers();
		for (RecognizedNumber number : finder.numbers)
			if (number.exactType != null)
				receipt.features.add(number);
		RecognizedDate date = DateRecognizer.recognize(lattices);
		receipt.setDate(date.date);
		receipt.dateConfidence = date.confidence;
		if (date.ltr != null)
			receipt.features.add(date);
		RecognizedSeller seller = findSeller(lattices.get(0));
		if (seller != null) {
			receipt.features.add(seller);
			receipt.mSeller = seller.strValue;
		}
		// features refer to the receipt's own resolvers
		for (Object o : receipt.features)
			((RecognizedFeature) o).ltr = latticeResolvers.get(latticeResolvers.indexOf(((RecognizedFeature) o).ltr));
		sortFeatures(receipt);

		receipt.mFullText = "";
		for (Object line : receipt.getLines())
			receipt.mFullText += lineText(null, (FPPair) line) + "\n";
		buildItems(receipt);
		updateContent(receipt);
		for (Object o : receipt.mItems) {
			Item item = (Item) o;
			Category category = item.mItemName == null ? null : Commodity.deriveCategoryByReceiptItemName(item.mItemName);
			if (category != null)
				item.categoryName = category.name;
		}
		updateTotals(receipt);
		return receipt;
	}

	/**
	 * Each position cost starts an item that runs down to its line, to the lines of its price and
	 * amount and to the discounts after it. The first item begins at its cost line, or one line
	 * higher when that line holds no name; every later one right after the item before.
	 */
	private static void buildItems(ReceiptInfo receipt) {
		List lines = receipt.getLines();
		Item item = null;
		int end = -1;
		for (Object o : receipt.features) {
			if (!(o instanceof RecognizedNumber))
				continue;
			RecognizedNumber n = (RecognizedNumber) o;
			int at = lineIndex(lines, n);
			if (n.exactType == SEType.POSITION_COST) {
				int from = at, to = at;
				if (n.mult1 != null) {
					from = Math.min(at, Math.min(lineIndex(lines, n.mult1), lineIndex(lines, n.mult2)));
					to = Math.max(at, Math.max(lineIndex(lines, n.mult1), lineIndex(lines, n.mult2)));
				}
				if (item != null)
					from = end + 1;
				else if (from > 0 && !lineText(null, (FPPair) lines.get(from)).matches(".*\\p{L}{2}.*"))
					from--;
				item = new Item();
				item.lines = new ArrayList(lines.subList(from, Math.max(from, to) + 1));
				receipt.mItems.add(item);
				end = Math.max(from, to);
			} else if (item != null && at > end && (n.exactType == SEType.POSITION_DISCOUNT || n.exactType == SEType.POSITION_COST_DISCOUNTED)) {
				item.lines.addAll(lines.subList(end + 1, at + 1));
				end = at;
			}
		}
	}

	private static int lineIndex(List lines, RecognizedFeature f) {
		return lines.indexOf(new FPPair(f.ltr, f.ltLineIndex));
	}

	/** The text of a line, with the cells of the receipt's features blanked when receipt is given. */
	private static String lineText(ReceiptInfo receipt, FPPair line) {
		Lattice l = ((LatticeResolver) line.first).get();
		int i = (Integer) line.second;
		StringBuilder text = new StringBuilder();
		for (int j = l.minJ; j <= l.maxJ; j++) {
			Lattice.LatticeCell cell = l.getLatticeCell(i, j);
			boolean blank = cell == null || cell.getRecognizedSymbol() == null;
			for (int k = 0; receipt != null && !blank && k < receipt.features.size(); k++) {
				RecognizedFeature f = receipt.features.get(k);
				blank = f.ltr.equals(line.first) && f.ltLineIndex == i && f.startPosOnLine <= j && j <= f.endPosOnLine;
			}
			text.append(blank ? ' ' : cell.getRecognizedSymbol().getSymbol());
		}
		return text.toString();
	}

	/**
	 * Items with lines get the position numbers on their lines, their values, a name (the rest of
	 * their text) and their image bounds (minX.. on the first picture, minX2.. on the last when
	 * the item runs onto another).
	 */
	static void updateContent(ReceiptInfo receipt) {
		for (Object o : receipt.mItems) {
			Item item = (Item) o;
			if (item.lines == null || item.lines.isEmpty())
				continue;
			item.numbers.clear();
			for (Object f : receipt.features)
				if (f instanceof RecognizedNumber && ((RecognizedNumber) f).exactType != null && ((RecognizedNumber) f).exactType.isPosition()
						&& item.lines.contains(new FPPair(((RecognizedNumber) f).ltr, ((RecognizedNumber) f).ltLineIndex)))
					item.numbers.add(f);
			item.updateItemValuesUsingFeatures();
			String name = "";
			for (Object line : item.lines)
				name += lineText(receipt, (FPPair) line) + " ";
			name = name.replaceAll("(^|\\s)[xXхХ*=]+(?=\\s|$)", " ").replaceAll("\\s+", " ").trim();
			item.mItemName = name.isEmpty() ? null : name;

			FPPair first = (FPPair) item.lines.get(0), last = (FPPair) item.lines.get(item.lines.size() - 1);
			Lattice l = ((LatticeResolver) first.first).get(), l2 = ((LatticeResolver) last.first).get();
			ObjectBounds b = l.getLinesImageRect((Integer) first.second, l == l2 ? (Integer) last.second : l.maxI);
			item.minX = b.minX; item.maxX = b.maxX; item.minY = b.minY; item.maxY = b.maxY;
			if (l != l2) {
				b = l2.getLinesImageRect(l2.minI, (Integer) last.second);
				item.minX2 = b.minX; item.maxX2 = b.maxX; item.minY2 = b.minY; item.maxY2 = b.maxY;
			}
		}
		receipt.notifyValuesChanged();
	}

	/**
	 * Totals from the total numbers, derived like an item's: to pay = full - discount, discount =
	 * full - to pay.
	 */
	private static void updateTotals(ReceiptInfo receipt) {
		receipt.mFullTotalD100 = d100(receipt.getElementTotalFullCost());
		receipt.mTotalToPayD100 = d100(receipt.getElementTotalCostToPay());
		receipt.mDiscountD100 = d100(receipt.getElementTotalDiscount());
		if (receipt.mTotalToPayD100 == null && receipt.mFullTotalD100 != null)
			receipt.mTotalToPayD100 = receipt.mFullTotalD100 - (receipt.mDiscountD100 == null ? 0 : receipt.mDiscountD100);
		if (receipt.mDiscountD100 == null && receipt.mFullTotalD100 != null && !receipt.mFullTotalD100.equals(receipt.mTotalToPayD100))
			receipt.mDiscountD100 = receipt.mFullTotalD100 - receipt.mTotalToPayD100;
	}

	private static Long d100(RecognizedNumber n) {
		try {
			return n == null ? null : Math.round(100.0 * Double.parseDouble(n.strValue));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A known seller's label found in the first picture, else the first line with letters (to be
	 * confirmed).
	 */
	private static RecognizedSeller findSeller(Lattice l) {
		RecognizedSeller seller = new RecognizedSeller();
		seller.ltr = LatticeResolver.wrap(l);
		seller.confidence = ElementRecognitionConfidence.RECOGNIZED_AUTO_CONFIRMED;
		for (Seller known : Seller.getSellers()) {
			List found = RecognitionTextFinder.forWords(known.label.toUpperCase(), 1).findWordSequence(l, l.minI, l.maxI, l.minJ, 0);
			if (found == null)
				continue;
			FoundText first = (FoundText) found.get(0), last = (FoundText) found.get(found.size() - 1);
			seller.strValue = known.label;
			seller.ltLineIndex = first.ltLineNumber;
			seller.startPosOnLine = first.ltStartPosOnLine;
			seller.endPosOnLine = last.ltLineNumber == first.ltLineNumber ? last.ltEndPosOnLine : first.ltEndPosOnLine;
			return seller;
		}
		for (int i = l.minI; i <= l.maxI; i++) {
			String text = LETTERS.symbolsToString(l.getLineSymbols(i, l.maxJ + 1, false), false);
			if (!text.matches(".*\\p{L}{3}.*"))
				continue;
			seller.strValue = text.trim().replaceAll("\\s+", " ");
			seller.ltLineIndex = i;
			seller.startPosOnLine = l.minJ + text.indexOf(seller.strValue.charAt(0));
			seller.endPosOnLine = l.minJ + text.replaceAll("\\s+$", "").length() - 1;
			seller.confidence = ElementRecognitionConfidence.RECOGNIZED_REQUIRES_CONFIRMATION;
			return seller;
		}
		return null;
	}

	/** Cuts from other the first lines that repeat the last lines of l, searched in parallel. */
	private void cutOverlap(Lattice l, Lattice other) throws Exception {
		int threads = Runtime.getRuntime().availableProcessors(), step = (l.maxI - l.minI + threads) / threads;
		ExecutorService executor = Executors.newFixedThreadPool(threads);
		List<Future> parts = new ArrayList<Future>();
		for (int s = l.minI; s <= l.maxI; s += step)
			parts.add(executor.submit(new OverlapSearch(this, l, other, s, Math.min(l.maxI, s + step - 1))));
		executor.shutdown();
		int[] best = { -1, 0 };
		for (Future part : parts)
			if (((int[]) part.get())[1] > best[1])
				best = (int[]) part.get();
		if (best[1] > 0) {
			other.minI += best[1];
			other.recalcMinMaxXYusingIJ();
		}
	}

	/**
	 * The first start line s in startIndex..endIndex from which every line of l down to its last
	 * is repeated by the first lines of other: { s, number of lines }, or { -1, 0 }.
	 */
	static int[] findOverlap(Lattice l, Lattice other, int startIndex, int endIndex) {
		for (int s = startIndex; s <= endIndex; s++) {
			boolean same = l.maxI - s <= other.maxI - other.minI;
			for (int t = 0; same && s + t <= l.maxI; t++) {
				String a = lineText(null, new FPPair(LatticeResolver.wrap(l), s + t)).replace(" ", "");
				String b = lineText(null, new FPPair(LatticeResolver.wrap(other), other.minI + t)).replace(" ", "");
				int equal = 0;
				for (int k = 0; k < Math.min(a.length(), b.length()); k++)
					equal += a.charAt(k) == b.charAt(k) ? 1 : 0;
				same = a.length() >= 3 && a.length() == b.length() && equal >= 0.8f * a.length();
			}
			if (same)
				return new int[] { s, l.maxI - s + 1 };
		}
		return new int[] { -1, 0 };
	}

	public static void sortFeatures(ReceiptInfo receipt) {
		Collections.sort(receipt.features, new FeatureOrder(receipt));
	}

	/**
	 * The index of the feature's type among the markup's type buttons (array item_types): 1 whole
	 * number, 2 decimal (costs, totals), 3 date, 5 price, 6 amount, 7 discount, 10 name (seller),
	 * 11 undefined.
	 */
	public static int getIndexOfFeatureType(RecognizedFeature feature) {
		if (feature instanceof RecognizedDate)
			return 3;
		if (feature instanceof RecognizedSeller)
			return 10;
		if (!(feature instanceof RecognizedNumber))
			return 11;
		SEType t = ((RecognizedNumber) feature).exactType;
		return t == SEType.POSITION_PRICE ? 5 : t == SEType.POSITION_AMOUNT ? 6
				: t == SEType.POSITION_DISCOUNT || t == SEType.TOTAL_DISCOUNT ? 7
				: feature.strValue != null && !feature.strValue.contains(".") ? 1 : 2;
	}

	/**
	 * Gives the feature the type of a type button (see getIndexOfFeatureType; 12 deletes it) and
	 * returns it, or the feature of another class that replaces it, or null when deleted. A
	 * decimal becomes its item's cost, or the total outside items; a discount likewise. Another
	 * number of the same type in the same item (or among the totals) loses its type.
	 */
	public static RecognizedFeature updateContentOnFeatureTypeChange(ReceiptInfo receipt, RecognizedFeature feature, int typeIndex) {
		RecognizedFeature changed;
		switch (typeIndex) {
		case 12: changed = null; break;
		case 3: changed = feature instanceof RecognizedDate ? feature : new RecognizedDate(feature); break;
		case 10: changed = feature instanceof RecognizedSeller ? feature : new RecognizedSeller(feature); break;
		case 1: case 2: case 5: case 6: case 7:
			changed = feature.getClass() == RecognizedNumber.class ? feature : new RecognizedNumber(feature); break;
		default: changed = feature.getClass() == RecognizedFeature.class ? feature : new RecognizedFeature(feature);
		}
		receipt.features.remove(feature);
		if (changed != null)
			receipt.features.add(changed);
		if (changed instanceof RecognizedNumber) {
			RecognizedNumber n = (RecognizedNumber) changed;
			Item item = itemOf(receipt, n);
			n.exactType = typeIndex == 5 ? SEType.POSITION_PRICE : typeIndex == 6 ? SEType.POSITION_AMOUNT
					: typeIndex == 7 ? (item != null ? SEType.POSITION_DISCOUNT : SEType.TOTAL_DISCOUNT)
					: typeIndex == 2 ? (item != null ? SEType.POSITION_COST : SEType.TOTAL_COST) : null;
			for (Object o : receipt.features)
				if (o != n && o instanceof RecognizedNumber && n.exactType != null && ((RecognizedNumber) o).exactType == n.exactType
						&& (n.exactType.isTotal() || itemOf(receipt, (RecognizedNumber) o) == item))
					((RecognizedNumber) o).exactType = null;
		}
		sortFeatures(receipt);
		applyFeature(receipt, changed);
		updateTotals(receipt);
		updateContent(receipt);
		return changed;
	}

	/** After the user edited a feature's text: its item, the totals, the seller or the date follow. */
	public static void updateContentOnFeatureValueChange(ReceiptInfo receipt, RecognizedFeature feature) {
		if (feature instanceof RecognizedNumber) {
			((RecognizedNumber) feature).normalizedValue = -1;
			SEType t = ((RecognizedNumber) feature).exactType;
			if (t != null && t.isTotal())
				updateTotals(receipt);
		}
		applyFeature(receipt, feature);
		updateContent(receipt);
	}

	private static void applyFeature(ReceiptInfo receipt, RecognizedFeature feature) {
		if (feature instanceof RecognizedSeller)
			receipt.mSeller = feature.strValue;
		Date date = feature instanceof RecognizedDate ? DateRecognizer.parse(feature.strValue) : null;
		if (date != null) {
			((RecognizedDate) feature).date = date;
			receipt.setDate(date);
			receipt.dateConfidence = ElementRecognitionConfidence.RECOGNIZED_HAND_CONFIRMED;
		}
	}

	private static Item itemOf(ReceiptInfo receipt, RecognizedFeature f) {
		for (Object o : receipt.mItems)
			if (((Item) o).lines != null && ((Item) o).lines.contains(new FPPair(f.ltr, f.ltLineIndex)))
				return (Item) o;
		return null;
	}

	/** The item next to item (step -1 above, 1 below) when it has lines, else null. */
	private static Item neighbour(ReceiptInfo receipt, Item item, int step) {
		int k = receipt.mItems.indexOf(item) + step;
		Item other = k >= 0 && k < receipt.mItems.size() ? receipt.mItems.get(k) : null;
		return other != null && other.lines != null && !other.lines.isEmpty() ? other : null;
	}

	/**
	 * Moves an item's top (isStart) or bottom border by step lines (-1 up, 1 down): the line passed
	 * goes from one side's item to the other's. An item keeps at least one line.
	 */
	public static void moveBorder(ReceiptInfo receipt, Item item, boolean isStart, int step) {
		List lines = receipt.getLines();
		Item above = isStart ? neighbour(receipt, item, -1) : item, below = isStart ? item : neighbour(receipt, item, 1);
		int border = isStart ? lines.indexOf(item.lines.get(0)) : lines.indexOf(item.lines.get(item.lines.size() - 1)) + 1;
		Object line = step > 0 ? (border < lines.size() ? lines.get(border) : null) : (border > 0 ? lines.get(border - 1) : null);
		Item from = step > 0 ? below : above, to = step > 0 ? above : below;
		if (line == null || from != null && from.lines.size() == 1 && from.lines.contains(line))
			return;
		if (from != null)
			from.lines.remove(line);
		if (to != null)
			to.lines.add(step > 0 ? to.lines.size() : 0, (FPPair) line);
		updateContent(receipt);
	}

	/**
	 * Deletes the border between item and the item above (isStart) or below, joining the two, and
	 * returns the joined item. A border with no item on the other side takes the item out of the
	 * items and returns the item on its other side.
	 */
	public static Item deleteItemBorder(ReceiptInfo receipt, Item item, boolean isStart) {
		Item other = neighbour(receipt, item, isStart ? -1 : 1);
		if (other == null) {
			other = neighbour(receipt, item, isStart ? 1 : -1);
			receipt.removeItem(item);
			updateContent(receipt);
			return other;
		}
		Item upper = isStart ? other : item, lower = isStart ? item : other;
		List lines = receipt.getLines();
		upper.lines = new ArrayList(lines.subList(lines.indexOf(upper.lines.get(0)), lines.indexOf(lower.lines.get(lower.lines.size() - 1)) + 1));
		receipt.removeItem(lower);
		updateContent(receipt);
		return upper;
	}

	public static void moveAllBordersUp(ReceiptInfo receipt) {
		shiftItems(receipt, -1);
	}

	public static void moveAllBordersDown(ReceiptInfo receipt) {
		shiftItems(receipt, 1);
	}

	/** Every item's lines move by step lines, where there are lines to move to. */
	private static void shiftItems(ReceiptInfo receipt, int step) {
		List lines = receipt.getLines();
		for (Object o : receipt.mItems) {
			Item item = (Item) o;
			List moved = new ArrayList();
			for (Object line : item.lines == null ? moved : item.lines)
				if (lines.indexOf(line) + step >= 0 && lines.indexOf(line) + step < lines.size())
					moved.add(lines.get(lines.indexOf(line) + step));
			if (!moved.isEmpty())
				item.lines = moved;
		}
		updateContent(receipt);
	}

	/**
	 * Spreads the receipt's discount over the items in proportion to their full costs (the last
	 * item takes what rounding leaves), so the items' costs to pay add up to the total to pay.
	 */
	public static void shareDiscountToPositions(ReceiptInfo receipt) {
		if (receipt.mDiscountD100 == null)
			return;
		long sum = 0, left = receipt.mDiscountD100;
		for (Object o : receipt.mItems)
			sum += fullCost((Item) o);
		for (int k = 0; sum != 0 && k < receipt.mItems.size(); k++) {
			Item item = receipt.mItems.get(k);
			long share = k == receipt.mItems.size() - 1 ? left : Math.round((double) receipt.mDiscountD100 * fullCost(item) / sum);
			left -= share;
			item.mItemFullCostD100 = fullCost(item);
			item.mItemDiscountD100 = share;
			item.mItemCostD100 = item.mItemFullCostD100 - share;
		}
	}

	private static long fullCost(Item item) {
		return item.mItemFullCostD100 != null ? item.mItemFullCostD100 : item.mItemCostD100 != null ? item.mItemCostD100 : 0;
	}

	/**
	 * Keeps both lattices and the index range in final fields and passes them unchanged to findOverlap
	 * when called. Each instance therefore makes one fixed call.
	 */
	static final class OverlapSearch implements Callable {
	    private final Lattice lattice;
	    private final Lattice otherLattice;
	    private final int startIndex;
	    private final int endIndex;
	    final RecognitionContentManager manager;

	    OverlapSearch(RecognitionContentManager rcm, Lattice lattice, Lattice otherLattice, int startIndex, int endIndex) {
	        this.manager = rcm;
	        this.lattice = lattice;
	        this.otherLattice = otherLattice;
	        this.startIndex = startIndex;
	        this.endIndex = endIndex;
	    }

	    public final Object call() {
	        return RecognitionContentManager.findOverlap(this.lattice, this.otherLattice, this.startIndex, this.endIndex);
	    }
	}

	static final class FeatureOrder implements Comparator {
	    private final ReceiptInfo info;

	    FeatureOrder(ReceiptInfo receiptInfo) {
	        this.info = receiptInfo;
	    }

	    /**
	     * Orders features by their lattice's position in info.lattices, then by line index, then by
	     * end position and, only when those are equal, by start position.
	     */
	    public final int compare(Object o, Object o2) {
	        RecognizedFeature feature;
	        RecognizedFeature feature2;
	        feature = (RecognizedFeature) o;
	        feature2 = (RecognizedFeature) o2;
	        if (!feature.ltr.equals(feature2.ltr)) {
	            return this.info.lattices.indexOf(feature.ltr) - this.info.lattices.indexOf(feature2.ltr);
	        }
	        if (feature.ltLineIndex != feature2.ltLineIndex) {
	            return feature.ltLineIndex - feature2.ltLineIndex;
	        }
	        if (feature.endPosOnLine != feature2.endPosOnLine) {
	            return feature.endPosOnLine - feature2.endPosOnLine;
	        }
	        return feature.startPosOnLine - feature2.startPosOnLine;
	    }
	}
}
