package com.brarorex.math;

import android.net.Uri;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import unnamed.ObjectBounds;
import unnamed.WeightedPoint;
import unnamed.Matrix2;

/**
 * Serialization writes points, the bounds, lineDescriptions and latticeId; transient fields come
 * back null after Java deserialization, because field initializers are not run then, so
 * lineFitCurves and meanDistAlongHorzLines have to be recreated before calcFitCurves or
 * setImageObject is used on a restored lattice.
 */
public class Lattice implements Serializable {
	/**
	 * The same serialVersionUID value is used by the nested serializable classes; changing it
	 * makes previously serialized lattices unreadable.
	 */
	static final long serialVersionUID = 10112014L;

	public int imageWidth, imageHeight;
	public String imageUriString;
	public int imageRotation;

	/**
	 * Index bounds of the occupied cells. They start at 0 and newLatticePoint only widens them, so
	 * index 0 stays inside the range even when every cell has a positive index, until
	 * recalcMinMaxIJXY rebuilds them from points.
	 */
	public int minI=0, maxI=0, minJ=0, maxJ=0;

	/**
	 * Pixel bounding box of all cell objects, starting at opposite sentinels so the first
	 * setImageObject replaces both ends. It is widened by setImageObject, rebuilt by
	 * recalcMinMaxIJXY and recalcMinMaxXYusingIJ, and remapped by rotate90CW; a lattice with no
	 * objects keeps the sentinels, with min greater than max.
	 */
	int minX = Integer.MAX_VALUE;
	int maxX = Integer.MIN_VALUE;
	int minY = Integer.MAX_VALUE;
	int maxY = Integer.MIN_VALUE;

	/**
	 * Cells keyed by LatticeCoord value equality, so a fresh LatticeCoord with the same i and j
	 * finds the same cell; coordinates are stored as shorts.
	 */
	public HashMap<LatticeCoord, LatticeCell> points = new HashMap<LatticeCoord, LatticeCell>();

	/**
	 * Filled by calcFitCurves and addStraightLineCurves and read by findPositionsForObject; it has
	 * to be populated before positions can be found for foreign objects.
	 */
	public transient List<LineFitCurve> lineFitCurves = new ArrayList<LineFitCurve>();
	/**
	 * Extra point lists that each LineFitCurve fit appends to its groups of additional lines;
	 * created on demand by addAdditionalPointsLine.
	 */
	public transient List<List<Pixel>> additionalPointsLines;
	/**
	 * Cached result of getMeanImageDist; null means recompute. setImageObject and rotate90CW reset
	 * it because both change cell positions.
	 */
	transient Pixel meanImageDist;
	/**
	 * Returned by getMaxObjSize when non-null; setImageObject and rotate90CW reset it to null.
	 */
	transient Pixel maxObjSize;
	/**
	 * Per-row cache for getMeanDistAlongLine with getDY true, keyed by row index; only non-zero
	 * results are stored, and setImageObject and rotate90CW clear it.
	 */
	transient HashMap<Integer, Integer> meanDistAlongHorzLines = new HashMap<Integer, Integer>();
	/**
	 * Per-line descriptors created on demand by getLineDescription; unlike the caches above this
	 * map is serialized with the lattice.
	 */
	private HashMap<Integer, LineDescription> lineDescriptions;
	/**
	 * standard fits each curve from its own line only; the other two modes also take lines up to
	 * five indices away, and useNeighboursStraight in addition forces a straight fit with an
	 * extent reaching the image edges.
	 */
	transient LineBuildMode lineBuildMode = LineBuildMode.standard;
	/**
	 * Row-number surface built on first use by getRns; getMaxObjSizeInRow(int, int) and
	 * getRowDownHorzBorder read this field directly.
	 */
	public transient RNS rns;

	/**
	 * Random identifier per instance, kept across serialization.
	 */
	public UUID latticeId = java.util.UUID.randomUUID();

	/**
	 * A null or empty string gives null instead of a parsed empty Uri.
	 */
	public Uri getImageUri() {
		return imageUriString == null || imageUriString.isEmpty() ? null : Uri.parse(imageUriString);
	}

	/**
	 * Averages the centre x step over horizontally adjacent pairs (i, j)–(i, j+1) and the centre y
	 * step over vertically adjacent pairs (i, j)–(i+1, j); only pairs where both cells exist
	 * count. Example: a row with centres x 10, 30, 50 at j 0..2 gives (20 + 20) / 2 = 20. A
	 * single-row lattice gives y 0, which compareByStepAndSize and getRns treat as "unknown". The
	 * result is cached until a cell changes.
	 */
	public Pixel getMeanImageDist()
	{
		if (meanImageDist != null)
			return meanImageDist;
		int dX = 0, dY = 0, dXcount = 0, dYcount = 0;
		for (int i=minI; i<=maxI; i++)
			for (int j=minJ; j<maxJ; j++) {
				LatticeCell cell = getLatticeCell(i, j);
				if (cell == null)
					continue;
				LatticeCell cellNext = getLatticeCell(i, j+1);
				if (cellNext == null)
					continue;
				dX += (cellNext.imageObject.getCenterPointX() - cell.imageObject.getCenterPointX());
				dXcount++;
			}
		for (int j=minJ; j<=maxJ; j++)
			for (int i=minI; i<maxI; i++) {
				LatticeCell cell = getLatticeCell(i, j);
				if (cell == null)
					continue;
				LatticeCell cellNext = getLatticeCell(i+1, j);
				if (cellNext == null)
					continue;
				dY += (cellNext.imageObject.getCenterPointY() - cell.imageObject.getCenterPointY());
				dYcount++;
			}
		// Integer division truncates; a lattice without adjacent pairs gets 0 on that axis rather
		// than a division error.
		dX = dXcount > 0 ? dX / dXcount : 0;
		dY = dYcount > 0 ? dY / dYcount : 0;
		meanImageDist = new Pixel(dX, dY);
		return meanImageDist;
	}

	/**
	 * With getDY true, averages the y steps between rows i and i+1 for i in [lineIndex − 5,
	 * lineIndex + 5), over all columns. With getDY false, averages the x steps around column
	 * lineIndex. lineIndex 0 covers indices −5..4.
	 */
	public int getMeanImageDistLocal(boolean getDY, int lineIndex)
	{
		int d = 0, dCount = 0;
		int halfDist = 5;
		if (getDY)
		{
			int fromRow = lineIndex - halfDist; // сколько влево?
			int toRow = lineIndex + halfDist; // сколько вправо?
			// Only the i window is limited; j covers every column, and window indices outside
			// minI..maxI simply find no cells.
			for (int j=minJ; j<=maxJ; j++)
				for (int i=fromRow; i<toRow; i++) {
					LatticeCell cell = getLatticeCell(i, j);
					if (cell == null)
						continue;
					LatticeCell cellNext = getLatticeCell(i + 1, j);
					if (cellNext == null)
						continue;
					d += (cellNext.imageObject.getCenterPointY() - cell.imageObject.getCenterPointY());
					dCount++;
				}
		} else {
			int fromColumn = lineIndex - halfDist;
			int toColumn = lineIndex + halfDist;
			for (int i=minI; i<=maxI; i++)
				for (int j=fromColumn; j<toColumn; j++) {
					LatticeCell cell = getLatticeCell(i, j);
					if (cell == null)
						continue;
					LatticeCell cellNext = getLatticeCell(i, j + 1);
					if (cellNext == null)
						continue;
					d += (cellNext.imageObject.getCenterPointX() - cell.imageObject.getCenterPointX());
					dCount++;
				}
		}
		Object[] args = new Object[] {d, dCount};
		// Integer division truncates, so steps that cancel out in sign or average below one pixel
		// also yield 0 and send the method into the fallback below.
		int result = dCount > 0 ? d/ dCount : 0;
		if (result == 0) { // no neighbours found: use pairs of cells lying almost on one axis
			if (getDY) {
				// Fallback pairs cells in the same lattice row whose image offset is almost along
				// y. Example: offsets dX 5 and dY 40 give 5 / 40 = 0.125 < 0.27, so 40 is added to
				// the sum.
				for (int i = lineIndex - halfDist; i < lineIndex + halfDist; i++)
					for (int j = minJ; j <= maxJ; j++) {
						LatticeCell cell = getLatticeCell(i, j);
						if (cell == null)
							continue;
						// The inner scan includes the cell itself, which the dY != 0 test skips;
						// break keeps only the first qualifying partner per cell, in index order.
						for (int jj = minJ; jj <= maxJ; jj++) {
							LatticeCell cellNear = getLatticeCell(i, jj);
							if (cellNear == null)
								continue;

							int dX = Math.abs(cell.imageObject.getCenterPointX() - cellNear.imageObject.getCenterPointX());
							int dY = Math.abs(cell.imageObject.getCenterPointY() - cellNear.imageObject.getCenterPointY());

							if (dY != 0 && ((float) dX / dY < 0.27f)) {
								d += dY;
								dCount++;
								break;
							}
						}
					}
			} else {
				for (int j = lineIndex - halfDist; j < lineIndex + halfDist; j++)
					for (int i = minI; i <= maxI; i++) {
						LatticeCell cell = getLatticeCell(i, j);
						if (cell == null)
							continue;
						for (int ii = minI; ii <= maxI; ii++) {
							LatticeCell cellNear = getLatticeCell(ii, j);
							if (cellNear == null)
								continue;

							int dX = Math.abs(cell.imageObject.getCenterPointX() - cellNear.imageObject.getCenterPointX());
							int dY = Math.abs(cell.imageObject.getCenterPointY() - cellNear.imageObject.getCenterPointY());

							if (dX != 0 && ((float) dY / dX < 0.27f)) {
								d += dX;
								dCount++;
								break;
							}
						}
					}
			}
			// If the near-axis pairs also give 0, the lattice-wide mean from getMeanImageDist is
			// used, which can itself be 0.
			result = dCount > 0 ? d / dCount : 0;
			if (result == 0) {
				result = getDY ? getMeanImageDist().y : getMeanImageDist().x;
			}
		}
		return result;
	}
	/**
	 * With getDY true, walks row index along j and averages the x step between consecutive cells;
	 * with getDY false, walks column index along i and averages the y step. The float mean is
	 * rounded. Example: centres x 100, 130, (gap), 200 at j 0..3 give only the pair (0, 1), so the
	 * result is 30.
	 */
	public int getMeanDistAlongLine(boolean getDY, int index) {
		int result;
		// Only row results (getDY true) are looked up in the cache; column results are recomputed
		// on every call.
		if (!getDY || meanDistAlongHorzLines.get(index) == null) {
			int joffset = 0, j = getDY ? minJ : minI, iCount = 0;
			result = 0;
			LatticeCell prevCell = null;
			for (; j <= (getDY ? maxJ : maxI); j++) {
				LatticeCell cell = getLatticeCell(getDY ? index : j, getDY ? j : index);
				if (cell != null && prevCell != null) {
					int d = getDY ? (cell.imageObject.getCenterPointX() - prevCell.imageObject.getCenterPointX()) : (cell.imageObject.getCenterPointY() - prevCell.imageObject.getCenterPointY());
					if (d < 0) {
						Object[] args = new Object[]{index,
								prevCell.imageObject.getCenterPointX(),
								prevCell.imageObject.getCenterPointY(),
								prevCell.imageObject.getWidth(),
								prevCell.imageObject.getHeight(),
								j - 1,
								cell.imageObject.getCenterPointX(),
								cell.imageObject.getCenterPointY(),
								cell.imageObject.getWidth(),
								cell.imageObject.getHeight(),
								j
						};
					}
					iCount++;
					joffset += d;
				}
				// prevCell takes the value even when the cell is null, so a gap breaks the chain
				// and cells on both sides of it are never paired.
				prevCell = cell;
			}
			result = iCount == 0 ? 0 : Math.round(joffset / (float) iCount);
			// Zero results are not cached, so an empty or single-cell row is recomputed each time.
			if (getDY && result != 0) {
				meanDistAlongHorzLines.put(index, result);
			}
		} else {
			result = meanDistAlongHorzLines.get(index);
		}
		return result;
	}

	/**
	 * Largest width and largest height over all cells, taken independently, so they may come from
	 * different objects; an empty lattice gives (0, 0).
	 */
	public Pixel getMaxObjSize()
	{
		if (maxObjSize != null)
			return maxObjSize;
		else {
			int max_dX = 0;
			int max_dY = 0;
			for (Entry<LatticeCoord, LatticeCell> p : points.entrySet()) {
				max_dX = p.getValue().imageObject.getWidth() > max_dX ? p.getValue().imageObject.getWidth() : max_dX;
				max_dY = p.getValue().imageObject.getHeight() > max_dY ? p.getValue().imageObject.getHeight() : max_dY;
			}
			return new Pixel(max_dX, max_dY);
		}
	}

	/**
	 * Passes i and j to rns.calcZ as image x and y, then turns the z value into a row number with
	 * calcRN. The rns field is used directly, so it has to be built first, for example by getRns.
	 */
	public Pixel getMaxObjSizeInRow(int i, int j)
	{
		return getMaxObjSizeInRow(rns.calcRN(rns.calcZ(i, j)));
	}

	/**
	 * Result is cached in the row's LineDescription; newLatticePoint clears that cache when it
	 * adds a cell to row i, and an empty row caches (0, 0).
	 */
	public Pixel getMaxObjSizeInRow(int i)
	{
		if (getLineDescription(i).maxObjSize != null)
			return getLineDescription(i).maxObjSize;
		else {
			int max_dX = 0;
			int max_dY = 0;
			for (int j=minJ; j<=maxJ; j++) {
				LatticeCell cell = getLatticeCell(i, j);
				if (cell == null)
					continue;
				max_dY = Math.max(max_dY, cell.imageObject.getHeight());
				max_dX = Math.max(max_dX, cell.imageObject.getWidth());
			}
			getLineDescription(i).maxObjSize = new Pixel(max_dX, max_dY);
		}
		return getLineDescription(i).maxObjSize;
	}

	/**
	 * A new key is built per lookup; indices outside the short range are truncated by the
	 * LatticeCoord constructor and can match a different cell.
	 */
	public LatticeCell getLatticeCell(int i, int j)
	{
		LatticeCoord l = new LatticeCoord(i ,j );
		return points.get(l);
	}

	public LatticeCell getLatticeCell(LatticeCoord l)
	{
		return points.get(l);
	}

	/**
	 * Returns the existing cell at (i, j) or creates an empty one and widens the index bounds. The
	 * new cell holds no object yet; the caller sets it with setImageObject, which is also where
	 * the pixel bounds grow. Adding a cell resets the cached max object size of row i.
	 */
	public LatticeCell newLatticePoint(int i, int j)
	{
		LatticeCoord l = new LatticeCoord(i, j);
		LatticeCell result;
		if (points.get(l) != null)
			result =  points.get(l);
		else {
			result = new LatticeCell(this);
			points.put(l, result);
			if (i < minI)
				minI = i;
			if (i > maxI)
				maxI = i;
			if (j < minJ)
				minJ = j;
			if (j > maxJ)
				maxJ = j;
			getLineDescription(i).maxObjSize = null;
		}
		return result;
	}

	/**
	 * Rebuilds lineFitCurves: one curve per row index minI..maxI and one per column minJ..maxJ,
	 * each constructed with straightCurves as its tolerateCurvature flag. With straightCurves
	 * false a curve failing its slope or curvature checks throws out of here after the list was
	 * already cleared; with true it is kept but disabled with extent 0.
	 */
	public void calcFitCurves(Pixel meanPixelImageDist, boolean straightCurves,
			boolean calcHorizontalCurves, boolean calcVerticalCurves, int curveHorizontalExtent, int curveVerticalExtent)
	{
		Object[] args = new Object[]{maxI - minI + 1, maxJ - minJ + 1, points.size()};
		lineFitCurves.clear();
		if (calcHorizontalCurves)//строки
		for (int i=minI; i<=maxI; i++) {
			// Rows without enough cells still get a curve object; it comes out with extent 0 and
			// is skipped by getValueAt and addStraightLineCurves.
			LineFitCurve lineFitCurve = new LineFitCurve(this, true, i, meanPixelImageDist, straightCurves, curveHorizontalExtent, true);
			lineFitCurves.add(lineFitCurve);
		}
		args = new Object[]{maxI - minI + 1, lineBuildMode == LineBuildMode.standard ? "standard" : lineBuildMode == LineBuildMode.useNeighbours ? "useNeighbours" : "useNeighboursStraight"};
		if (calcVerticalCurves)
		for (int i=minJ; i<=maxJ; i++) {
			LineFitCurve lineFitCurve = new LineFitCurve(this, false, i, meanPixelImageDist, straightCurves, curveVerticalExtent, true);
			lineFitCurves.add(lineFitCurve);
		}
		args = new Object[]{maxJ - minJ + 1, lineBuildMode == LineBuildMode.standard ? "standard" : lineBuildMode == LineBuildMode.useNeighbours ? "useNeighbours" : "useNeighboursStraight"};
	}

	/**
	 * Adds one curve before the lowest-indexed and one after the highest-indexed fitted curve on
	 * the chosen axis, each a shifted copy of the edge curve passed through a projected point. The
	 * new top curve is kept only if curveYmax > 0 and the new bottom curve only if curveYmin <
	 * imageB, both measured across the line. Returns true when at least one curve was added, false
	 * when no usable curve exists on that axis.
	 */
	public boolean addStraightLineCurves(boolean isHorizontalCurve, int newCurveExtent, int imageB)
	{
		boolean result = false;
		LineFitCurve minLineCurve = null, maxLineCurve = null;
		int maxLineIdx = Integer.MIN_VALUE;
		int minLineIdx = Integer.MAX_VALUE;
		boolean hasCurves = false;
		Object[] args;
		// maxLineIdx and maxLineCurve end up at the largest lineIndex, and minLineIdx and
		// minLineCurve at the smallest. Curves with extent 0 are ignored.
		for (LineFitCurve c : lineFitCurves) {
			// Curves of the other orientation and disabled curves (extent 0) take no part.
			if (c.isHorizontal != isHorizontalCurve || c.extent == 0)
				continue;
			hasCurves = true;
			if (c.lineIndex > maxLineIdx) {
				maxLineIdx = c.lineIndex;
				maxLineCurve = c;
			}
			if (c.lineIndex < minLineIdx) {
				minLineIdx = c.lineIndex;
				minLineCurve = c;
			}
		}
		if (!hasCurves) {
			args = new Object[] { isHorizontalCurve };
			return false;
		}
		// сначала проверим, нужно ли создавать новые кривые сверху или снизу
		Pixel prevCurveProj = null;
		// The first usable curve lies below the lattice's first line, so the line before it may
		// hold cells whose centre gives the projection point directly.
		if (minLineIdx > (isHorizontalCurve ? minI : minJ)) {
			// находим первую точку внизу
			for (int k = isHorizontalCurve ? minJ : minI; k <= (isHorizontalCurve ? maxJ : maxI); k++) {
				LatticeCell cell = isHorizontalCurve ? getLatticeCell(minLineIdx - 1, k) : getLatticeCell(k,
						minLineIdx - 1);
				if (cell == null)
					continue;
				prevCurveProj = cell.imageObject.getCenterPoint();
				break;
			}
			// No cell on the preceding line: project one local mean step across from the edge
			// curve's value at its own centre. Example: a horizontal curve valued 300 at centerX
			// 400 and mDist 40 give the point (400, 260).
			if (prevCurveProj == null) {
				args = new Object[] { minLineIdx };
				int mDist = getMeanImageDistLocal(isHorizontalCurve, isHorizontalCurve ? minI : minJ);
				args = new Object[] { mDist };
				args = new Object[] { minLineCurve.centerX, minLineCurve.getValueAt(minLineCurve.centerX).value, minLineCurve.extent };
				// For column curves the point is built with coordinates swapped into image (x, y)
				// order; the copy constructor swaps them back into curve space.
				prevCurveProj = isHorizontalCurve ? new Pixel(minLineCurve.centerX,
						minLineCurve.getValueAt(minLineCurve.centerX).index - mDist) : new Pixel(
						minLineCurve.getValueAt(minLineCurve.centerX).index - mDist, minLineCurve.centerX);
			}
		}
		else {
			// The first usable curve already sits on the lattice's first line, so the new curve is
			// placed one local mean step beyond it; a zero step is rethrown unchecked through
			// sneakyThrow.
			int mDist = getMeanImageDistLocal(isHorizontalCurve, isHorizontalCurve ? minI : minJ);
			if (mDist == 0) throw sneakyThrow(new Exception("В addStraightLineCurves mDist=0"));
			String res=String.format("getMeanImageDistLocal=%d", mDist);
			args = new Object[] { minLineCurve.centerX, minLineCurve.getValueAt(minLineCurve.centerX).value, minLineCurve.extent };
			prevCurveProj = isHorizontalCurve ? new Pixel(minLineCurve.centerX,
					minLineCurve.getValueAt(minLineCurve.centerX).index - mDist) : new Pixel(
					minLineCurve.getValueAt(minLineCurve.centerX).index - mDist, minLineCurve.centerX);
		}
		// lineNum -1 gives the copy the line index minLineIdx - 1.
		LineFitCurve curve = new LineFitCurve(this, minLineCurve, prevCurveProj, newCurveExtent, -1);
		// curveYmax is the far edge of the copied curve's band across the line; a positive value
		// means part of the band lies at positive coordinates.
		if (curve.curveYmax > 0) {
			result = true;
			lineFitCurves.add(curve);
		}
		// then check if a new curve is needed at bottom or on top
		Pixel nextCurveProj = null;
		// Mirror of the step above for the line after the last usable curve, projecting mDist
		// forward instead of backward.
		if (maxLineIdx < (isHorizontalCurve ? maxI : maxJ)) {
			// find at least one center point of the next row after the last one
			for (int k = isHorizontalCurve ? minJ : minI; k <= (isHorizontalCurve ? maxJ : maxI); k++) {
				LatticeCell cell = isHorizontalCurve ? getLatticeCell(maxLineIdx + 1, k) : getLatticeCell(k,
						maxLineIdx + 1);
				if (cell == null)
					continue;
				nextCurveProj = cell.imageObject.getCenterPoint();
				break;
			}
			if (nextCurveProj == null) {
				args = new Object[] { maxLineIdx };
				int mDist = getMeanImageDistLocal(isHorizontalCurve, isHorizontalCurve ? maxI : maxJ);
				if (mDist == 0) throw sneakyThrow(new Exception("В addStraightLineCurves mDist=0"));
				args = new Object[] { mDist };
				nextCurveProj = isHorizontalCurve ? new Pixel(maxLineCurve.centerX, mDist
						+ maxLineCurve.getValueAt(maxLineCurve.centerX).index) : new Pixel(mDist
						+ maxLineCurve.getValueAt(maxLineCurve.centerX).index, maxLineCurve.centerX);
			}
		}
		else {
			int mDist = getMeanImageDistLocal(isHorizontalCurve, isHorizontalCurve ? maxI : maxJ);
			args = new Object[] { mDist };
			nextCurveProj = isHorizontalCurve ? new Pixel(maxLineCurve.centerX, mDist
					+ maxLineCurve.getValueAt(maxLineCurve.centerX).index) : new Pixel(mDist
					+ maxLineCurve.getValueAt(maxLineCurve.centerX).index, maxLineCurve.centerX);
		}
		// lineNum 1 gives the copy the line index maxLineIdx + 1.
		LineFitCurve nextCurve = new LineFitCurve(this, maxLineCurve, nextCurveProj, newCurveExtent, 1);
		args = new Object[] { nextCurve.curveYmin, imageB };
		// imageB is the limit across the line for the new bottom curve: its band must start before
		// that coordinate to be kept.
		if (nextCurve.curveYmin < imageB) {
			lineFitCurves.add(nextCurve);
			result = true;
		}
		return result;
	}

	/**
	 * Negated sum of the overlap lengths of the two pixel boxes along x and along y, so
	 * overlapping lattices give negative values. Example: x ranges 0..100 and 80..200 overlap by
	 * 20, y ranges 0..50 and 10..60 by 40, giving -60; boxes apart on an axis give a negative
	 * overlap there, which raises the result.
	 */
	public static int calcDistance(Lattice l1, Lattice l2) {
		return -(Math.min(l1.maxX, l2.maxX) - Math.max(l1.minX, l2.minX) + Math.min(l1.maxY, l2.maxY) - Math.max(
				l1.minY, l2.minY));
	}

	/**
	 * Merges l2 into a new lattice at the best-scoring index offset from calcLt2PositionsFromLt1.
	 * The best score must be at least 0.2 and at least twice the runner-up, or the runner-up must
	 * be 0. Failures, including a curve refitting error, add the pair to combinedLs so later calls
	 * return null at once; success returns a one-element list with the merged lattice and its
	 * score.
	 */
	@Deprecated
	public static List<Pair<Lattice, Float>> combineLattices(final Lattice l1, final Lattice l2, Pixel meanPixelImageDist, Set<Pair<Lattice, Lattice>> combinedLs,
															 int curveHorizontalExtent, int curveVerticalExtent) {
		Map<LatticeCoord, Float> sums = calcLt2PositionsFromLt1(l1, l2, combinedLs);
		if (sums == null)
			return null;
		float posSum = 0, negSum = 0;
		LatticeCoord bestOffset = null;

		// Single pass keeping the best and second-best scores; a value that ties or beats the best
		// pushes the old best into second place. Example: scores 1.5, 0.6 and 0.2 in any order end
		// with best 1.5 and second 0.6, and 1.5 / 0.6 = 2.5 passes.
		for (Entry<LatticeCoord, Float> e : sums.entrySet()) {
			if (e.getValue() >= posSum) {
				negSum = posSum;
				posSum = e.getValue();
				bestOffset = e.getKey();
			} else if (e.getValue() > negSum)
				negSum = e.getValue();
		}
		if (bestOffset != null) {
			// надо бы оценить - не слишком ли второй по весу вариант
			// близок к лучшему?
			boolean isGood = posSum >= 0.2f && (negSum == 0 || (posSum / negSum >= 2));

			// l1 cells keep their coordinates and l2 cells move by bestOffset; when an l2 cell
			// lands on an l1 coordinate, newLatticePoint returns the existing cell and
			// setImageObject is asked to replace its object.
			if (isGood) {
				Lattice combinedLattice = new Lattice();
				for (Entry<LatticeCoord, LatticeCell> p : l1.points.entrySet())
					combinedLattice.newLatticePoint(p.getKey().i, p.getKey().j).setImageObject(p.getValue().imageObject);
				for (Entry<LatticeCoord, LatticeCell> p : l2.points.entrySet())
					combinedLattice.newLatticePoint(bestOffset.i + p.getKey().i, bestOffset.j + p.getKey().j)
							.setImageObject(p.getValue().imageObject);
				try {
					combinedLattice.lineBuildMode = l1.lineBuildMode;
					// Passing false for straightCurves makes any curve failing its checks throw,
					// which the catch below turns into a recorded failure.
					combinedLattice.calcFitCurves(meanPixelImageDist, false, true, true, curveHorizontalExtent, curveVerticalExtent);
				}
				catch (Exception e1) {
					e1.getMessage();
					e1.printStackTrace();
					combinedLs.add(new Pair<Lattice, Lattice>(l1, l2));
					return null;
				}
				Object[] args = new Object[] { combinedLattice.maxI - combinedLattice.minI + 1, combinedLattice.maxJ - combinedLattice.minJ + 1 };
				List<Pair<Lattice, Float>> result = new ArrayList<Pair<Lattice, Float>>();
				result.add(new Pair<Lattice, Float>(combinedLattice, posSum));
				return result;
			}
		}
		combinedLs.add(new Pair<Lattice, Lattice>(l1, l2));
		return null;
	}

	/**
	 * Votes on offsets that place l2 inside l1. Each l1 object is located on l2's curves and each
	 * l2 object on l1's curves; every candidate adds its weight to offset = l1 coordinate - l2
	 * coordinate. Example: an l1 object at (3, 5) found in l2 at (1, 2) with weight 0.8 adds 0.8
	 * to offset (2, 3), which combineLattices applies to l2 so that (1, 2) lands on (3, 5). Both
	 * lattices need their lineFitCurves built. Returns null for pairs already in combinedLs in
	 * either order or with mismatched step or size.
	 */
	static Map<LatticeCoord, Float> calcLt2PositionsFromLt1(final Lattice l1, final Lattice l2,
			Set<Pair<Lattice, Lattice>> combinedLs) {
		Object[] args1 = new Object[] { l1.maxI - l1.minI + 1, l1.maxJ - l1.minJ + 1, l1.minX, l1.maxX, l1.minY, l1.maxY,
				l2.maxI - l2.minI + 1, l2.maxJ - l2.minJ + 1, l2.minX, l2.maxX, l2.minY, l2.maxY };
		// Pair compares its members with equals, which Lattice does not override here, so this
		// matches the same two lattice instances.
		if (combinedLs != null && combinedLs.contains(new Pair<Lattice, Lattice>(l1, l2)))
			return null;

		if (combinedLs != null && combinedLs.contains(new Pair<Lattice, Lattice>(l2, l1)))
			return null;
		// A step or size mismatch is recorded in combinedLs, so the comparison is not repeated for
		// this pair.
		if (compareByStepAndSize(l1, l2, true) != 0) {
			if (combinedLs != null)
				combinedLs.add(new Pair<Lattice, Lattice>(l1, l2));
			return null;
		}

		// scores of the possible offsets for combining l1 and l2
		Map<LatticeCoord, Float> score = new HashMap<LatticeCoord, Float>();
		for (Entry<LatticeCoord, LatticeCell> p1 : l1.points.entrySet()) {
			List<Pair<LatticeCoord, Float>> l1CellToL2CellOffsetsWeight = l2.findPositionsForObject(p1.getValue().imageObject);
			if (l1CellToL2CellOffsetsWeight == null)
				continue;
			for (Pair<LatticeCoord, Float> f : l1CellToL2CellOffsetsWeight) {
				// теперь отметим, что если добавить к l1 l2 в эту позицию, то
				// p1 и p2 в этом случае совпадет
				LatticeCoord combinedLatticeCellOffset = new LatticeCoord(p1.getKey().i - f.first.i, p1.getKey().j
						- f.first.j);
				// Scores of the same offset from different objects accumulate, so offsets that
				// many objects agree on rise to the top.
				float cellScore = score.containsKey(combinedLatticeCellOffset) ? score.get(combinedLatticeCellOffset) + f.second
						: f.second;
				score.put(combinedLatticeCellOffset, cellScore);
			}
		}

		// Second pass from l2's side: the l1 coordinate found for an l2 object minus that object's
		// own l2 coordinate gives the same offset convention as the first pass.
		for (Entry<LatticeCoord, LatticeCell> p2 : l2.points.entrySet()) {
			List<Pair<LatticeCoord, Float>> l2CellToL1CellOffsetsWeight = l1.findPositionsForObject(p2.getValue().imageObject);
			if (l2CellToL1CellOffsetsWeight == null)
				continue;
			for (Pair<LatticeCoord, Float> f : l2CellToL1CellOffsetsWeight) {
				// теперь отметим, что если добавить к l1 l2 в эту позицию, то
				// p1 и p2 в этом случае совпадет
				LatticeCoord combinedLatticeCellOffset = new LatticeCoord(f.first.i - p2.getKey().i, f.first.j
						- p2.getKey().j);
				float cellScore = score.containsKey(combinedLatticeCellOffset) ? score.get(combinedLatticeCellOffset) + f.second
						: f.second;
				score.put(combinedLatticeCellOffset, cellScore);
			}
		}
		args1 = new Object[] { score.size() };
		for (Entry<LatticeCoord, Float> e : score.entrySet())
			args1 = new Object[] { e.getKey().i, e.getKey().j, e.getValue() };
		return score;
	}

	/**
	 * Compares x first, then y. When both lattices have a non-zero mean step and they differ by
	 * more than 30 % of the larger, returns -1 if l1's step is smaller and 1 otherwise; example:
	 * 40 and 60 give 20 * 100 / 60 = 33 > 30, so -1, while 50 and 60 give 16 and the check passes
	 * on. When both steps are 0 the maximum object sizes are compared the same way if
	 * useMaxObjSize is set. Returns 0 when no test fires.
	 */
	static int compareByStepAndSize(Lattice l1, Lattice l2, boolean useMaxObjSize) {
		Pixel mDist1 = l1.getMeanImageDist();
		Pixel mDist2 = l2.getMeanImageDist();
		{
			if (mDist1.x != 0 && mDist2.x != 0) {
				if (Math.abs(mDist1.x - mDist2.x) * 100 / Math.max(mDist1.x, mDist2.x) > 30) {
					Object[] args = new Object[] { mDist1.x, mDist2.x };
					return mDist1.x < mDist2.x ? -1 : 1;
				}
			} else if (mDist1.x == 0 && mDist2.x == 0) {
				if (useMaxObjSize) {
					Pixel maxObjSize1 = l1.getMaxObjSize();
					Pixel maxObjSize2 = l2.getMaxObjSize();
					// With both maximum widths 0 the integer division throws ArithmeticException.
					if (Math.abs(maxObjSize1.x - maxObjSize2.x) * 100 / Math.max(maxObjSize1.x, maxObjSize2.x) > 30) {
						Object[] args = new Object[] { maxObjSize1.x, maxObjSize2.x };
						return maxObjSize1.x < maxObjSize2.x ? -1 : 1;
					}
				}
			} else {
				// Exactly one step is zero: the lattice without a step must not have objects wider
				// than 1.1 times the other's step. Example: steps 0 and 40 with the first
				// lattice's widest object 50 > 44 return 1.
				short distVal5 = mDist1.x != 0 ? mDist1.x : mDist2.x;
				// the mean distance is zero for exactly one of the lattices
				short posExceedingMObjLineValue = mDist1.x != 0 ? l2.getMaxObjSize().x : l1.getMaxObjSize().x;
				if (posExceedingMObjLineValue > distVal5 * 1.1f) {
					Object[] args = new Object[] { (int) posExceedingMObjLineValue, (int) distVal5 };
					return mDist1.x != 0 ? -1 : 1;
				}
			}
			// Same three cases on the y axis, reached only when the x tests returned nothing.
			if (mDist1.y != 0 && mDist2.y != 0) {
				if (Math.abs(mDist1.y - mDist2.y) * 100 / Math.max(mDist1.y, mDist2.y) > 30) {
					Object[] args = new Object[] { mDist1.y, mDist2.y };
					return mDist1.y < mDist2.y ? -1 : 1;
				}
			} else if (mDist1.y == 0 && mDist2.y == 0) {
				if (useMaxObjSize) {
					Pixel maxObjSize1 = l1.getMaxObjSize();
					Pixel maxObjSize2 = l2.getMaxObjSize();
					if (Math.abs(maxObjSize1.y - maxObjSize2.y) * 100 / Math.max(maxObjSize1.y, maxObjSize2.y) > 30) {
						Object[] args = new Object[] { maxObjSize1.y, maxObjSize2.y };
						return maxObjSize1.y < maxObjSize2.y ? -1 : 1;
					}
				}
			} else {
				short distVal5 = mDist1.y != 0 ? mDist1.y : mDist2.y;
				// the mean distance is zero for exactly one of the lattices
				short posExceedingMObjLineValue = mDist1.y != 0 ? l2.getMaxObjSize().y : l1.getMaxObjSize().y;
				if (posExceedingMObjLineValue > distVal5 * 1.1f) {
					Object[] args = new Object[] { (int) posExceedingMObjLineValue, (int) distVal5 };
					return mDist1.y != 0 ? -1 : 1;
				}
			}
		}
		return 0;
	}

	/**
	 * For each curve that accepts obj (non-zero isObjectOnCurve weight), estimates obj's index
	 * along that line and adds one or more candidate coordinates on it, splitting the weight
	 * evenly among them. Returns null when no curve accepts obj, and returns null for the whole
	 * call, dropping candidates from earlier curves, when a line has neither a lattice step nor a
	 * usable step of its own.
	 */
	public List<Pair<LatticeCoord, Float>> findPositionsForObject(ImageObject obj) {
		List<Pair<LatticeCoord, Float>> result = null;
		for (LineFitCurve c : lineFitCurves) {
			float weight = c.isObjectOnCurve(obj);
			if (weight == 0)
				continue;

			// obj lies on the curve; find its position along the line
			int meanSymbDist = c.isHorizontal ? getMeanImageDist().x : getMeanImageDist().y;
			// the very extreme positions on the lattice for this line
			int minCenterJ = Integer.MAX_VALUE;
			int maxCenterJ = Integer.MIN_VALUE;
			int minCenter = Integer.MAX_VALUE;
			int maxCenter = Integer.MIN_VALUE;
			boolean notEmptyLine = false;
			// Finds the cells with the smallest and largest centre along the line; the
			// lattice-wide step for the curve's axis serves when the line has no cells.
			for (int j = c.isHorizontal ? minJ : minI; j <= (c.isHorizontal ? maxJ : maxI); j++) {
				LatticeCell cell = c.isHorizontal ? getLatticeCell(c.lineIndex, j) : getLatticeCell(j, c.lineIndex);

				if (cell == null)
					continue;
				notEmptyLine = true;
				int center = c.isHorizontal ? cell.imageObject.getCenterPointX() : cell.imageObject
						.getCenterPointY();
				// minCenter/maxCenter hold the smallest and largest centre coordinates on the line,
				// and minCenterJ/maxCenterJ the index j of those cells.
				if (center > maxCenter) {
					maxCenterJ = j;
					maxCenter = center;
				}
				if (center < minCenter) {
					minCenterJ = j;
					minCenter = center;
				}
			}
			// Local step = pixel span / index span of the extreme cells. Example: centres 100 at j
			// 0 and 260 at j 4 give 160 / 4 = 40. A single cell gives 0 / 0, which is NaN and is
			// replaced by the lattice step.
			float meanSymboDistAlongLine = notEmptyLine ? ((float) maxCenter - minCenter)
					/ (maxCenterJ - minCenterJ) : (float) meanSymbDist;
			if (Float.isNaN(meanSymboDistAlongLine))
				meanSymboDistAlongLine = (float) meanSymbDist;
			Object[] args = new Object[] { meanSymbDist, meanSymboDistAlongLine };
			if ((meanSymbDist == 0 && Math.round(meanSymboDistAlongLine) == 0))
				return null;
			// When the lattice has no step on this axis, the rounded local step stands in for it.
			if (meanSymbDist == 0)
				meanSymbDist = Math.round(meanSymboDistAlongLine);
			// Each cell predicts obj's index as its own index plus the pixel offset in steps; the
			// sums give the average of those predictions. Example: step 40, cells at j 0 (x 100)
			// and j 4 (x 260), obj at x 180: (0 * 40 + 80) + (4 * 40 - 80) = 160, divided by 2 *
			// 40 = 80 gives 2.0.
			int projSum = 0;
			float distSum = 0;
			int x_pos = c.isHorizontal ? obj.getCenterPointX() : obj.getCenterPointY();

			for (int i = minI; i <= maxI; i++)
				for (int j = minJ; j <= maxJ; j++) {
					if ((c.isHorizontal && i != c.lineIndex) || (!c.isHorizontal && j != c.lineIndex))
						continue;
					LatticeCell cell = getLatticeCell(i, j);
					if (cell == null)
						continue;
					ImageObject o = cell.imageObject;

					// проецируем!
					projSum += (c.isHorizontal ? j : i) * meanSymbDist
							+ (x_pos - (c.isHorizontal ? o.getCenterPointX() : o.getCenterPointY()));
					distSum += meanSymboDistAlongLine;
				}
			// An empty line leaves both sums at 0 and meanProj becomes NaN, which the range choice
			// below maps to index 0.
			float meanProj = projSum / distSum;
			// Integer steps 10 % shorter and longer than the mean bound the index range below;
			// step 40 gives 36 and 44.
			int shorterDist = meanSymbDist - meanSymbDist * 10 / 100;
			int longerDist = meanSymbDist + meanSymbDist * 10 / 100;
			// the cell of the line nearest to the object
			int proj_i = 0;
			int deltaProj = Integer.MAX_VALUE;

			// Nearest cell on the line by centre distance; deltaProj keeps the signed pixel offset
			// from it, and on ties the lower index wins.
			if (notEmptyLine) {
				int j = c.isHorizontal ? minJ : minI;
				for (; j <= (c.isHorizontal ? maxJ : maxI); j++) {
					LatticeCell cell = c.isHorizontal ? getLatticeCell(c.lineIndex, j) : getLatticeCell(j, c.lineIndex);
					if (cell == null)
						continue;
					int projDelta = c.isHorizontal ? obj.getCenterPointX() - cell.imageObject.getCenterPointX()
							: obj.getCenterPointY() - cell.imageObject.getCenterPointY();
					if (Math.abs(projDelta) < Math.abs(deltaProj)) {
						proj_i = j;
						deltaProj = projDelta;
					}
				}
			}
			float proj_ii = Float.NaN;
			if (notEmptyLine)
				proj_ii = proj_i + (float) deltaProj / (float) meanSymbDist;

			args = new Object[] { meanProj, proj_ii, proj_i };
			int min_j;
			int max_j;
			if (Float.isNaN(meanProj)) {
				min_j = 0;
				max_j = 0;
			} else if (Math.abs(Math.abs(Math.round(proj_ii - proj_i)) - 1) * 100 <= 20) {
				min_j = max_j = Math.round(proj_ii);
			} else if (Math.round(meanProj) == Math.round(proj_ii)
					&& Math.abs(Math.round(meanProj) - meanProj) * 100 <= 20
					&& Math.abs(Math.round(proj_ii) - proj_ii) * 100 <= 20) {
				// Both estimates round to the same index and each lies within 0.2 of it, so that
				// index alone is taken.
				min_j = max_j = Math.round(meanProj);
			} else {
				// Otherwise the range spans both estimates, dividing the offset by the shorter or
				// longer step so the range leans wide. Example: proj_i 0, offset 90, meanProj 2.3:
				// min_j = min(round(90 / 44) = 2, 2) = 2 and max_j = max(round(90 / 36) = 3, 3) =
				// 3, so indices 2 and 3 each get half the weight.
				min_j = Math.min(proj_i + Math.round((float) deltaProj / (deltaProj >= 0 ? longerDist : shorterDist)),
						(int) Math.floor(meanProj));
				max_j = Math.max(proj_i + Math.round((float) deltaProj / (deltaProj < 0 ? longerDist : shorterDist)),
						(int) Math.floor(meanProj) + 1);
			}
			args = new Object[] { min_j, max_j };
			for (int j = min_j; j <= max_j; j++) {
				if (result == null)
					result = new ArrayList<Pair<LatticeCoord, Float>>();
				// A horizontal curve fixes the row to its lineIndex and the candidates vary j; a
				// vertical curve fixes the column.
				result.add(new Pair<LatticeCoord, Float>(new LatticeCoord(c.isHorizontal ? c.lineIndex : j, c.isHorizontal ? j : c.lineIndex),
						weight / (max_j - min_j + 1)) // если множество кандидатов
				);
			}
		}

		return result;
	}

	/**
	 * Turns the lattice a quarter turn clockwise: cell (i, j) moves to (j, -i), each object is
	 * rotated in place, and the step and size caches are reset. Example: cell (2, 5) becomes (5,
	 * -2). lineFitCurves, lineDescriptions and rns are left unchanged by this method.
	 */
	public void rotate90CW(int origImageHeight) {
		HashMap<LatticeCoord, LatticeCell> newPoints = new HashMap<LatticeCoord, LatticeCell>();
		for (Entry<LatticeCoord, LatticeCell> p : points.entrySet()) {
			LatticeCoord latticeCoord = new LatticeCoord(p.getKey().j, -p.getKey().i);
			newPoints.put(latticeCoord, p.getValue());
			p.getValue().imageObject.rotate90CW(origImageHeight);
		}
		points = newPoints;
		meanImageDist = null;
		meanDistAlongHorzLines.clear();
		maxObjSize = null;
		// Old values are saved or read before being overwritten. The mapping is x' =
		// origImageHeight − y − 1 and y' = x, so height 100 and y 10..30 give x 69..89.
		int currentMinX = minX;
		int currentMaxX = maxX;
		int currentMinY = minY;
		minX = origImageHeight - maxY - 1;
		maxX = origImageHeight - currentMinY - 1;
		minY = currentMinX;
		maxY = currentMaxX;

		// Index bounds follow the same mapping: the new j range is the negated old i range with
		// its ends swapped, and the new i range is the old j range; the old j bounds are saved
		// first because minJ and maxJ are overwritten before minI and maxI are set.
		int currentMinJ = minJ;
		int currentMaxJ = maxJ;
		minJ = -maxI;
		maxJ = -minI;
		minI = currentMinJ;
		maxI = currentMaxJ;
	}

	/**
	 * Each added list becomes an extra group in every later LineFitCurve fit of this lattice.
	 */
	public void addAdditionalPointsLine(List<Pixel> line) {
		if (additionalPointsLines == null)
			additionalPointsLines = new ArrayList<List<Pixel>>();
		additionalPointsLines.add(line);
	}

	/**
	 * Creates descriptors on first access, so callers never see null; the map is keyed by line
	 * index only.
	 */
	public LineDescription getLineDescription(int latticeLineIndex) {
		if (lineDescriptions == null)
			lineDescriptions = new HashMap<Integer, LineDescription>();
		if (lineDescriptions.get(latticeLineIndex) == null)
			lineDescriptions.put(latticeLineIndex, new LineDescription(this));
		return lineDescriptions.get(latticeLineIndex);
	}

	/**
	 * Collects the symbols of row i from minJ upward, stopping before column beforeJ; empty cells
	 * become null entries. With trimming, leading and trailing nulls and spaces are removed but
	 * inner ones stay. Example: j 0..4 holding null, a, space, b, null give [a, space, b]. A
	 * beforeJ outside the row range takes the whole row, and beforeJ equal to minJ gives an empty
	 * array.
	 */
	public RecognizedSymbol[] getLineSymbols(int i, int beforeJ, boolean skipSpacesAtEdges)
	{
		List<RecognizedSymbol> symbsInLine = new ArrayList<RecognizedSymbol>();
		for (int j=minJ; j<=maxJ; j++)
		{
			if (j == beforeJ)
				break;
			LatticeCell cell = getLatticeCell(i, j);
			symbsInLine.add(cell == null ? null : cell.getRecognizedSymbol());

		}
		if (skipSpacesAtEdges) {
			while (!symbsInLine.isEmpty() && (symbsInLine.get(0) == null || symbsInLine.get(0).getSymbol() == ' '))
				symbsInLine.remove(0);
			while (!symbsInLine.isEmpty()
					&& (symbsInLine.get(symbsInLine.size() - 1) == null || symbsInLine.get(symbsInLine.size() - 1).getSymbol() == ' '))
				symbsInLine.remove(symbsInLine.size() - 1);
		}
		return symbsInLine.toArray(new RecognizedSymbol[symbsInLine.size()]);
	}

	/**
	 * Renumbers the columns of every row in x order starting at 0, inserting empty columns where
	 * consecutive cells were not adjacent and lie far apart in pixels. Example: original j 3, 4, 7
	 * with centres 100, 140, 260 and step 40 become j 0, 1 and 4, because (260 - 140) / 40 = 3
	 * adds two empty columns.
	 */
	void adjustColumnPositions()
	{
		// within a row should equally distant
		List<Pair<LatticeCoord, LatticeCell>> rowCells = new ArrayList<Pair<LatticeCoord, LatticeCell>>();
		// The step is read once before any cell moves; later setImageObject calls clear the cached
		// field but this local keeps the value used for the whole pass.
		Pixel meanImageDist = getMeanImageDist();
		for (int i=minI; i<=maxI; i++) {
			rowCells.clear();
			// let's build the list of cells in the row
			for (int j=minJ; j<=maxJ; j++) {
				LatticeCoord latticeCellCoords = new LatticeCoord(i, j);
				LatticeCell cell = getLatticeCell(latticeCellCoords);
				if (cell != null)
					rowCells.add(new Pair<LatticeCoord, LatticeCell>(latticeCellCoords, cell));
			}

			// Sorting by centre x decides the new order, regardless of the old j values.
			Collections.sort(rowCells, new Comparator<Pair<LatticeCoord, LatticeCell>>() {
				public int compare(Pair<LatticeCoord, LatticeCell> o1, Pair<LatticeCoord, LatticeCell> o2) {
					return o1.second.imageObject.getCenterPointX() - o2.second.imageObject.getCenterPointX();
				}
			});

			// Read before the row's cells are removed, while the row still holds all of them.
			Pixel overallMaxObjSizeInRow = getMaxObjSizeInRow(i);

			// Removing the row first keeps newLatticePoint from returning an old cell that still
			// sits at a target coordinate and leaves no copies at old positions.
			for (Pair<LatticeCoord, LatticeCell> c : rowCells)
				points.remove(c.first);
			// and adjust their positions along the row
			LatticeCoord prevCoord = null;
			int extraLineInsertionsCount = 0;
			for (int cellCount=0; cellCount<rowCells.size(); cellCount++) {
				if (prevCoord != null) {
					ImageObject prevObject = rowCells.get(cellCount-1).second.imageObject;
					ImageObject currentObject = rowCells.get(cellCount).second.imageObject;
					// The same object in two consecutive sorted entries keeps only the first
					// entry.
					if (currentObject == prevObject)
					{
						rowCells.remove(cellCount);
						cellCount--;
						continue;
					}
					// The gap test uses the original j values: cells that were adjacent before
					// stay adjacent however far apart they are in pixels.
					if (rowCells.get(cellCount).first.j-prevCoord.j != 1)
					{
						// distance required!
						int myEffectiveDistBetweenCells = meanImageDist.x;

						// Rows marked large use their widest object as the step when it exceeds
						// the mean step.
						if (getLineDescription(i).isLarge && overallMaxObjSizeInRow.x > myEffectiveDistBetweenCells)
							myEffectiveDistBetweenCells = overallMaxObjSizeInRow.x;


						int leftCellRightX = prevObject.getCenterPointX();
						float cellsDist = (currentObject.getCenterPointX() - leftCellRightX) / (float) myEffectiveDistBetweenCells;
						// Gap in steps, measured centre to centre: up to 1.5 adds no column, up to
						// 2.5 adds one, anything more adds two, so at most two empty columns are
						// inserted per gap.
						int extraColumns = cellsDist <= 1.5f ? 0 : cellsDist <= 2.5f ? 1 : 2;
						extraLineInsertionsCount += extraColumns;
						if (ImagePreprocessor.isAtProbe(currentObject)) {
							Object[] args = new Object[] { rowCells.get(cellCount).first.j, cellCount+extraLineInsertionsCount, cellsDist, myEffectiveDistBetweenCells};
						}
					}
				}
				// New j = position in the sorted row plus the inserted columns so far;
				// newLatticePoint makes a fresh cell there and the object is copied into it.
				newLatticePoint(rowCells.get(cellCount).first.i, cellCount+extraLineInsertionsCount).setImageObject(
						rowCells.get(cellCount).second.imageObject);
				prevCoord = rowCells.get(cellCount).first;
			}
		}
		// newLatticePoint only widens the bounds, so they are rebuilt from the renumbered cells.
		recalcMinMaxIJXY();
		Object[] args = new Object[]{minI, maxI, minJ, maxJ};
	}

	/**
	 * Rebuilds the index bounds and the pixel bounds from the cells in points. An empty map leaves
	 * every min above its max, so loops of the form minI..maxI run zero times.
	 */
	private void recalcMinMaxIJXY() {
		minI = Integer.MAX_VALUE;
		maxI = Integer.MIN_VALUE;
		minJ = Integer.MAX_VALUE;
		maxJ = Integer.MIN_VALUE;
		for (Entry<LatticeCoord, LatticeCell> e : points.entrySet()) {
			if (e.getKey().i < minI)
				minI = e.getKey().i;
			if (e.getKey().i > maxI)
				maxI = e.getKey().i;
			if (e.getKey().j < minJ)
				minJ = e.getKey().j;
			if (e.getKey().j > maxJ)
				maxJ = e.getKey().j;
		}
		minX = Integer.MAX_VALUE;
		maxX = Integer.MIN_VALUE;
		minY = Integer.MAX_VALUE;
		maxY = Integer.MIN_VALUE;
		for (Entry<LatticeCoord, LatticeCell> e : points.entrySet()) {
			if (e.getValue().imageObject.minX < minX) {
				minX = e.getValue().imageObject.minX;
				Object[] args = new Object[] { minX, e.getValue().imageObject.getCenterPointX(),
						e.getValue().imageObject.getCenterPointY() };
			}
			if (e.getValue().imageObject.maxX > maxX)
				maxX = e.getValue().imageObject.maxX;
			if (e.getValue().imageObject.minY < minY)
				minY = e.getValue().imageObject.minY;
			if (e.getValue().imageObject.maxY > maxY)
				maxY = e.getValue().imageObject.maxY;
		}
	}

	/**
	 * Fits a weighted least-squares surface z(x, y) over image coordinates normalized to about
	 * -1..1 around the image centre, with each point's row index i as target. Each row's tallest
	 * objects and its small objects go into separate groups, and every group gets its own constant
	 * column, so the nine polynomial terms model the shape shared by all rows while groups keep
	 * individual offsets. Returns an RNS holding the coefficients and the normalization centre.
	 */
	public static RNS calcRNS(List<Lattice> lattices, int imageWidth, int imageHeight, Pixel meanImageDist) {
		Object[] args = new Object[]{lattices.size()};
		List<List<WeightedPoint>> array = new ArrayList<List<WeightedPoint>>();
		// Integer halving happens before widening to double; width 1001 gives 500.
		double imageWidthForTrend = imageWidth / 2, imageHeightForTrend = imageHeight / 2;
		for (Lattice l : lattices) {
			// A lattice counts as a large block when its mean step exceeds 1.3 times the reference
			// step on either axis; example: reference 40 and lattice 55 > 52.
			boolean largeLineBlock = l.getMeanImageDist().x > meanImageDist.x * 1.3f || l.getMeanImageDist().y > meanImageDist.y * 1.3f;
			List<WeightedPoint> largeLinesCoords = new ArrayList<WeightedPoint>();
			for (int i = l.minI; i <= l.maxI; i++) {
				List<Integer> lineHeights = new ArrayList<Integer>();
				for (int j = l.minJ; j <= l.maxJ; j++) {
					LatticeCell cell = l.getLatticeCell(i, j);
					if (cell == null)
						continue;
					lineHeights.add(cell.imageObject.getHeight());
				}
				int maxHeight = Integer.MIN_VALUE;
				for (Integer h : lineHeights) {
					if (h > maxHeight)
						maxHeight = h;
				}
				// Threshold = the smallest height above half the row's tallest. Example: heights
				// 30, 32, 12, 31 give 30, so 12 becomes a small object with weight 0.3 and the
				// rest get weight 30 / 32.
				int minHeightThrs = Integer.MAX_VALUE;
				for (Integer h : lineHeights) {
					if (h < minHeightThrs && h > 0.5f * maxHeight)
						minHeightThrs = h;
				}

				List<WeightedPoint> smallLineCoords = new ArrayList<WeightedPoint>();
				for (int j = l.minJ; j <= l.maxJ; j++) {
					LatticeCell cell = l.getLatticeCell(i, j);
					if (cell == null)
						continue;
					int symbHeight = cell.imageObject.getHeight();
					int symbCenterPointX = cell.imageObject.getCenterPointX();
					int symbCenterPointY = cell.imageObject.getCenterPointY();
					if (symbHeight >= minHeightThrs)
						largeLinesCoords.add(new WeightedPoint((symbCenterPointX - imageWidthForTrend) / imageWidthForTrend,
								(symbCenterPointY - imageHeightForTrend) / imageHeightForTrend,
								i, (double) minHeightThrs / maxHeight));
					else {
						smallLineCoords.add(new WeightedPoint((symbCenterPointX - imageWidthForTrend) / imageWidthForTrend,
								(symbCenterPointY - imageHeightForTrend) / imageHeightForTrend,
								i, 0.3));
					}
				}
				// Small objects form their own group only when a row has at least three of them.
				if (smallLineCoords.size() >= 3)
					array.add(smallLineCoords);
				// In a large row the tall points gathered so far, including those carried from
				// earlier normal rows, become one group whatever their size, and collection
				// restarts.
				if (largeLineBlock || l.getLineDescription(i).isLarge) {
					array.add(largeLinesCoords);
					largeLinesCoords = new ArrayList<WeightedPoint>();
				}
			}
			// Tall points left from normal rows form one group per lattice when there are at least
			// two.
			if (largeLinesCoords.size() >= 2)
				array.add(largeLinesCoords);
		}
		int itemsCount = 0;
		for (List<WeightedPoint> lineCoords : array)
			itemsCount+=lineCoords.size();
		// Nine polynomial columns without a constant, plus one indicator column per group; every
		// row of B is one point.
		Matrix2 B = new Matrix2(itemsCount, array.size() + 9);
		Matrix2 Y = new Matrix2(itemsCount, 1);
		double[] C = new double[itemsCount];
		int B_index = 0;
		for (int i=0; i<array.size(); i++) {
			List<WeightedPoint> lineCoords = array.get(i);
			for (int j=0; j<lineCoords.size(); j++) {
				WeightedPoint p = lineCoords.get(j);
				// Column order x³, x²y, xy², y³, x², xy, y², x, y matches the coefficient order
				// that RNS.calcZ reads.
				B.set(B_index, 0, p.x*p.x*p.x);
				B.set(B_index, 1, p.x*p.x*p.y);
				B.set(B_index, 2, p.x*p.y*p.y);
				B.set(B_index, 3, p.y*p.y*p.y);
				B.set(B_index, 4, p.x*p.x);
				B.set(B_index, 5, p.x*p.y);
				B.set(B_index, 6, p.y*p.y);
				B.set(B_index, 7, p.x);
				B.set(B_index, 8, p.y);
				// The indicator column i + 9 gives every point of group i that group's constant
				// offset in the fit.
				B.set(B_index, i+9, 1);

				Y.set(B_index, 0, p.z);
				C[B_index] = p.weight;
				B_index++;
			}
		}
		// weighted least squares for
		// a00x3+a01x2y+a02xy2+a03y3+a04*x2+a05*x*y+a06*y2+a07*x+a08*y=U(x,y)
		Matrix2 result = Matrix2.multiply(Matrix2.multiplyDiagonal(Matrix2.multiply(
				Matrix2.invert(Matrix2.multiply(Matrix2.multiplyDiagonal(Matrix2.transpose(B), C), B)),
				Matrix2.transpose(B)), C), Y);
		args = new Object[]{B.rows, B.cols};
		return new RNS(result, imageWidthForTrend, imageHeightForTrend);
	}

	/**
	 * Same fit as calcRNS with different grouping: tall points of large rows form one group per
	 * row, tall points of other rows are pooled into one group per lattice, and eight synthetic
	 * reference lines are added. The reference lines hold z = y / meanImageDist.y at normalized x
	 * of -0.75 and 0.75, so the surface follows the vertical pixel position there. meanImageDist.y
	 * must be positive: with 0 the reference loops never advance.
	 */
	public static RNS calcRNSYM(List<Lattice> lattices, int imageWidth, int imageHeight, Pixel meanImageDist) {
		Object[] args = new Object[]{lattices.size()};
		List<List<WeightedPoint>> array = new ArrayList<List<WeightedPoint>>();
		double imageWidthForTrend = imageWidth / 2, imageHeightForTrend = imageHeight / 2;
		for (Lattice l : lattices) {
			boolean largeLineBlock = l.getMeanImageDist().x > meanImageDist.x * 1.3f || l.getMeanImageDist().y > meanImageDist.y * 1.3f;
			List<WeightedPoint> smallLineCoord = new ArrayList<WeightedPoint>();
			for (int i = l.minI; i <= l.maxI; i++) {
				List<WeightedPoint> currentLineCoord = new ArrayList<WeightedPoint>();
				List<Integer> lineHeights = new ArrayList<Integer>();
				for (int j = l.minJ; j <= l.maxJ; j++) {
					LatticeCell cell = l.getLatticeCell(i, j);
					if (cell == null)
						continue;
					lineHeights.add(cell.imageObject.getHeight());
				}
				int maxHeight = Integer.MIN_VALUE;
				for (Integer h : lineHeights) {
					if (h > maxHeight)
						maxHeight = h;
				}
				int minHeightThrs = Integer.MAX_VALUE;
				for (Integer h : lineHeights) {
					if (h < minHeightThrs && h > 0.5f * maxHeight)
						minHeightThrs = h;
				}
				List<WeightedPoint> lineSmallLineCoord = new ArrayList<WeightedPoint>();
				for (int j = l.minJ; j <= l.maxJ; j++) {
					LatticeCell cell = l.getLatticeCell(i, j);
					if (cell == null)
						continue;
					int symbHeight = cell.imageObject.getHeight();
					int symbCenterPointX = cell.imageObject.getCenterPointX();
					int symbCenterPointY = cell.imageObject.getCenterPointY();
					if (symbHeight >= minHeightThrs)
						currentLineCoord.add(new WeightedPoint((symbCenterPointX - imageWidthForTrend) / imageWidthForTrend,
								(symbCenterPointY - imageHeightForTrend) / imageHeightForTrend,
								i, (double) minHeightThrs / maxHeight));
					else {
						lineSmallLineCoord.add(new WeightedPoint((symbCenterPointX - imageWidthForTrend) / imageWidthForTrend,
								(symbCenterPointY - imageHeightForTrend) / imageHeightForTrend,
								i, 0.3));
					}
				}
				if (lineSmallLineCoord.size() >= 3)
					array.add(lineSmallLineCoord);
				// Large rows need at least two tall points for their own group; rows not marked
				// large feed their tall points into the pooled group instead.
				if (largeLineBlock || l.getLineDescription(i).isLarge) {
					if (currentLineCoord.size() >= 2)
						array.add(currentLineCoord);
				}
				else
					smallLineCoord.addAll(currentLineCoord);
			}
			if (smallLineCoord.size() >= 2)
				array.add(smallLineCoord);
		}
		lattices.size();

		// vertical reference lines at the left and right of the image
		for (int i=0; i<4; i++)
		{
			// Four overlapping bands of the image height, each widened by one step into its
			// neighbours. Example: height 800 and step 40 give 0..240, 160..440, 360..640 and
			// 560..800.
			int verticalTop = i*imageHeight/4 - (i==0 ? 0 : meanImageDist.y);
			int verticalBottom = (i+1)*imageHeight/4 + (i==3 ? 0 : meanImageDist.y);

			List<WeightedPoint> vertical = new ArrayList<WeightedPoint>();
			// Points every meanImageDist.y pixels of height, each with weight 1 and target height
			// / step, so the band 0..240 contributes targets 0 to 6; every band on each side forms
			// its own group with its own offset.
			for (int x=verticalTop; x<=verticalBottom; x+=meanImageDist.y) {
				vertical.add(new WeightedPoint(-0.75, (x-imageHeightForTrend)/imageHeightForTrend, x/(double)meanImageDist.y, 1.0));
			}
			array.add(vertical);
			vertical = new ArrayList<WeightedPoint>();
			for (int x=verticalTop; x<=verticalBottom; x+=meanImageDist.y) {
				vertical.add(new WeightedPoint(0.75, (x-imageHeightForTrend)/imageHeightForTrend, x/(double)meanImageDist.y, 1.0));
			}
			array.add(vertical);
		}

		int itemsCount = 0;
		for (List<WeightedPoint> lineCoords : array)
			itemsCount+=lineCoords.size();
		Matrix2 B = new Matrix2(itemsCount, array.size() + 9);
		Matrix2 Y = new Matrix2(itemsCount, 1);
		double[] C = new double[itemsCount];
		int B_index = 0;
		for (int i=0; i<array.size(); i++) {
			List<WeightedPoint> lineCoords = array.get(i);
			for (int j=0; j<lineCoords.size(); j++) {
				WeightedPoint p = lineCoords.get(j);
				B.set(B_index, 0, p.x*p.x*p.x);
				B.set(B_index, 1, p.x*p.x*p.y);
				B.set(B_index, 2, p.x*p.y*p.y);
				B.set(B_index, 3, p.y*p.y*p.y);
				B.set(B_index, 4, p.x*p.x);
				B.set(B_index, 5, p.x*p.y);
				B.set(B_index, 6, p.y*p.y);
				B.set(B_index, 7, p.x);
				B.set(B_index, 8, p.y);
				B.set(B_index, i+9, 1);

				Y.set(B_index, 0, p.z);
				C[B_index] = p.weight;
				B_index++;
			}
		}
		Matrix2 result = Matrix2.multiply(Matrix2.multiplyDiagonal(Matrix2.multiply(
				Matrix2.invert(Matrix2.multiply(Matrix2.multiplyDiagonal(Matrix2.transpose(B), C), B)),
				Matrix2.transpose(B)), C), Y);

		args = new Object[]{B.rows, B.cols};
		Matrix2 result1 = new Matrix2(13, 1);
		result1.set(0, 0, result.get(0, 0));
		result1.set(1, 0, result.get(1, 0));
		result1.set(2, 0, 0);
		result1.set(3, 0, 0);
		result1.set(4, 0, result.get(2, 0));
		result1.set(5, 0, result.get(3, 0));
		result1.set(6, 0, 0);
		result1.set(7, 0, result.get(4, 0));
		result1.set(8, 0, result.get(5, 0));
		result1.set(9, 0, result.get(6, 0));
		return new RNS(result, imageWidthForTrend, imageHeightForTrend);		
	}

	/**
	 * For every row with cells, stores in rns the mean z of the cell centres and the smallest and
	 * largest z met at the objects' top and bottom edges, evaluated at each centre x. Rows without
	 * cells store nothing, so calcRN only ever sees filled rows.
	 */
	static void calcRNforZ(Lattice l, RNS rns) {
		for (int i=l.minI; i<=l.maxI; i++) {
			double zSum = 0;
			double r0 = 0;
			double rn = 0;
			boolean init = false;
			int cellCount = 0;
			for (int j=l.minJ; j<=l.maxJ; j++) {
				LatticeCell cell = l.getLatticeCell(i, j);
				if (cell == null)
					continue;
				zSum+=rns.calcZ(cell.imageObject.getCenterPointX(), cell.imageObject.getCenterPointY());
				cellCount++;
				double cellminZ = rns.calcZ(cell.imageObject.getCenterPointX(), cell.imageObject.minY);
				double cellmaxZ = rns.calcZ(cell.imageObject.getCenterPointX(), cell.imageObject.maxY);
				// init makes the first cell set both extremes, whatever their sign.
				if (!init || cellminZ < rn)
					rn = cellminZ;
				if (!init || cellmaxZ > r0)
					r0 = cellmaxZ;
				init = true;
			}
			if (cellCount > 0)
				rns.putRange(i, zSum / cellCount, rn, r0);
		}
	}

	/**
	 * Removes low-confidence objects at the edges. The confidence mean over symbols with positive
	 * confidence and a spread value set the thresholds. Cells left of the leftmost confident
	 * object are removed from the start of each row. When the flags are set, whole rows are
	 * removed from the top and from the bottom while their mean confidence stays below mean minus
	 * spread. Bounds are rebuilt at the end.
	 */
	public void clearBadRecognizedObjectsAtEdges(boolean probeEdgesGoodPreset, boolean probeAxisYGoodPreset) {
		float recogMeanSum = 0, recogMeanCount = 0, recogSigmaSum = 0;
		for (Entry<LatticeCoord, LatticeCell> p : points.entrySet()) {
			RecognizedSymbol s = p.getValue().getRecognizedSymbol();
			if (s != null && s.getConfidence() > 0) {
				recogMeanSum += s.getConfidence();
				recogSigmaSum += s.getConfidence() * s.getConfidence();
				recogMeanCount++;
			}
		}
		float avgConfidenceEdges = recogMeanSum / recogMeanCount;
		float avgSigma = (recogSigmaSum - avgConfidenceEdges * avgConfidenceEdges * recogMeanCount)
				/ recogMeanCount * recogMeanCount;
		avgSigma = (float) Math.sqrt(avgSigma / (recogMeanCount - 1));
		Object[] args = new Object[] { avgConfidenceEdges, avgSigma };

		int minXatProbe = Integer.MAX_VALUE;
		// Per row, the first cell in j order whose symbol reaches mean minus half the spread gives
		// that row's left edge; the smallest edge over all rows is kept.
		for (int i = this.minI; i <= this.maxI; i++) {
			int minXinRow = Integer.MAX_VALUE;
			for (int j = this.minJ; j <= maxJ; j++) {
				LatticeCell cell = this.getLatticeCell(i, j);
				if (cell == null)
					continue;
				RecognizedSymbol s = cell.getRecognizedSymbol();
				if (s == null || s.getConfidence() < avgConfidenceEdges - avgSigma / 2)
					continue;
				minXinRow = cell.imageObject.minX;
				break;
			}
			if (minXinRow < minXatProbe)
				minXatProbe = minXinRow;
		}
		args = new Object[] { minXatProbe };
		if (minXatProbe != Integer.MAX_VALUE) {
			for (int i = this.minI; i <= this.maxI; i++)
				for (int j = this.minJ; j <= maxJ; j++) {
					LatticeCell cell = this.getLatticeCell(i, j);
					if (cell == null)
						continue;
					// Only the leading run of cells left of that edge is removed in each row; the
					// first cell at or right of it stops the row.
					if (cell.imageObject.minX < minXatProbe)
						points.remove(new LatticeCoord(i, j));
					else
						break;
				}
		}

		// Top rows: only cells carrying a symbol enter the mean and the removal list, and a row
		// without symbols neither stops the scan nor is touched.
		if (probeEdgesGoodPreset)
			for (int i = this.minI; i <= this.maxI; i++) {
				List<LatticeCoord> toRemove = new ArrayList<LatticeCoord>();
				float avgConfidence = 0;
				int countOfElements = 0;
				for (int j = this.minJ; j <= maxJ; j++) {
					LatticeCell cell = this.getLatticeCell(i, j);
					if (cell == null)
						continue;
					RecognizedSymbol s = cell.getRecognizedSymbol();
					if (s == null)
						continue;
					avgConfidence += s.getConfidence();
					countOfElements++;
					toRemove.add(new LatticeCoord(i, j));
				}
				// A single element is already its own mean, so division happens only for two or
				// more.
				if (countOfElements > 1)
					avgConfidence /= countOfElements;
				if (countOfElements > 0 && avgConfidence < avgConfidenceEdges - avgSigma) {
					// remove at start!
					for (LatticeCoord k : toRemove)
						points.remove(k);
					args = new Object[] { i, avgConfidence, countOfElements };
				} else if (countOfElements > 0)
					break;
			}
		// Bottom rows upward: cells without a symbol count as confidence 0 and are removed
		// together with the row; an empty row divides 0 by 0, fails both tests and the scan moves
		// on.
		if (probeAxisYGoodPreset)
			for (int i = this.maxI; i >= this.minI; i--) {
				List<LatticeCoord> toRemove = new ArrayList<LatticeCoord>();
				float avgConfidence = 0;
				int countOfElements = 0;
				for (int j = this.minJ; j <= this.maxJ; j++) {
					LatticeCell cell = this.getLatticeCell(i, j);
					if (cell == null)
						continue;
					RecognizedSymbol s = cell.getRecognizedSymbol();
					avgConfidence += s == null ? 0 : s.getConfidence();
					countOfElements++;
					toRemove.add(new LatticeCoord(i, j));
				}
				avgConfidence /= countOfElements;
				if (countOfElements > 0 && avgConfidence < avgConfidenceEdges - avgSigma) {
					for (LatticeCoord k : toRemove)
						points.remove(k);
					args = new Object[] { i, avgConfidence, countOfElements };
				} else if (countOfElements > 0)
					break;
			}
		// Removals never shrink the stored bounds, so they are rebuilt from the remaining cells.
		recalcMinMaxIJXY();
	}

	/**
	 * Builds one text line per row, a space for an empty cell and '?' for a cell without a symbol,
	 * plus a confidence and choices summary per cell.
	 */
	void logAllRecognitionResults() {
		for (int i = this.minI; i <= this.maxI; i++) {
			Object[] args = new Object[] { i };
			String details = "", confidenceDetails = "";
			for (int j = this.minJ; j < this.maxJ; j++) {
				LatticeCell cell = this.getLatticeCell(i, j);
				if (cell == null) {
					details += " ";
					continue;
				}
				RecognizedSymbol s = cell.getRecognizedSymbol();
				details += s == null ? "?" : s.getSymbol();
				if (s != null) {
					confidenceDetails += String.format("[%c, %.2f: ", s.getSymbol(), s.getConfidence());
					for (RecognizedSymbol.SymbolChoice c : s.mChoices)
						confidenceDetails += c.mSymbolChoice;
					confidenceDetails += "], ";
				} else
					confidenceDetails += "[?], ";
			}
		}
	}

	/**
	 * Union of object boxes over rows fromRow..toRow inclusive and all columns; with no cells in
	 * that range the sentinels are passed to ObjectBounds unchanged.
	 */
	public ObjectBounds getLinesImageRect(int fromRow, int toRow) {
		int minX=Integer.MAX_VALUE,minY=Integer.MAX_VALUE,maxX=Integer.MIN_VALUE,maxY=Integer.MIN_VALUE;
		int i=fromRow;
		while (i<=toRow) {
			for (int j=this.minJ; j<=maxJ; j++) {
				LatticeCell cell = getLatticeCell(i, j);
				if (cell == null)
					continue;
				if (cell.imageObject.minX < minX)
					minX = cell.imageObject.minX;
				if (cell.imageObject.maxX > maxX)
					maxX = cell.imageObject.maxX;
				if (cell.imageObject.minY < minY)
					minY = cell.imageObject.minY;
				if (cell.imageObject.maxY > maxY)
					maxY = cell.imageObject.maxY;
			}
			i++;
		}
		return new ObjectBounds(minX,maxX,minY,maxY);
	}

	public int getMinX() {
		return minX;
	}

	public int getMaxX() {
		return maxX;
	}

	public int getMinY() {
		return minY;
	}

	public int getMaxY() {
		return maxY;
	}

	/**
	 * Rebuilds the pixel bounds from cells inside the current index bounds only, so after the
	 * index range is narrowed the pixel box follows it.
	 */
	public void recalcMinMaxXYusingIJ() {
		minX = Integer.MAX_VALUE;
		maxX = Integer.MIN_VALUE;
		minY = Integer.MAX_VALUE;
		maxY = Integer.MIN_VALUE;
		Object[] args;
		for (Entry<LatticeCoord, LatticeCell> e : points.entrySet()) {
			if (e.getKey().i < minI || e.getKey().i > maxI || e.getKey().j < minJ || e.getKey().j > maxJ)
				continue;
			if (e.getValue().imageObject.minX < minX) {
				minX = e.getValue().imageObject.minX;
				args = new Object[] { minX, e.getValue().imageObject.getCenterPointX(),
						e.getValue().imageObject.getCenterPointY() };
			}
			if (e.getValue().imageObject.maxX > maxX)
				maxX = e.getValue().imageObject.maxX;
			if (e.getValue().imageObject.minY < minY)
				minY = e.getValue().imageObject.minY;
			if (e.getValue().imageObject.maxY > maxY)
				maxY = e.getValue().imageObject.maxY;
		}
		args = new Object[] { minX, maxX, minY, maxY };
	}

	public RNS getRns() {
		// The RNS is built lazily from this lattice alone. Without cells one above another, as in
		// a lattice of one row, there is no row step, so the tallest object stands in for it. An
		// exception from the fit is printed and rethrown.
		if (rns == null) {
			// The fit receives a one-element list, so the surface is built from this lattice's
			// rows alone.
			List<Lattice> solidLatticeList = new ArrayList<Lattice>();
			solidLatticeList.add(this);
			try {
				Pixel step = this.getMeanImageDist();
				// calcRNSYM needs a positive y step for its reference lines; a single-row lattice
				// has none, so the tallest object height is passed instead.
				rns = calcRNSYM(solidLatticeList, imageWidth, imageHeight, step.y != 0 ? step : new Pixel(step.x, getMaxObjSize().y));
				// Stores the z ranges of every row right after the fit; calcRNforZ below writes
				// the same keys again with the same values.
				recalcZforLatticeRows(rns, minI, maxI);
			}
			catch (Exception e) {
				e.printStackTrace();
				// The original exception is rethrown unchanged and unchecked.
				throw sneakyThrow(e);
			}
			calcRNforZ(this, rns);
		}
		return rns;
	}

	/**
	 * Traces the border below a row as sample points. xImage is compared with the row numbers
	 * keyed in the RNS ranges: the nearest row at or before it supplies its largest z and the
	 * nearest row after it its smallest z, each shifted by its distance in rows. Example: ranges
	 * row 3 up to 3.6 and row 4 down to 3.5 with xImage 3 both give distance 0, so the target is
	 * (3.6 + 3.5) / 2 = 3.55. Then for sample positions from yMin to yMax, the image height is
	 * searched for where the surface reaches that target.
	 */
	public List<Pixel> getRowDownHorzBorder(int xImage, int yMin, int yMax)
	{
		List<Pixel> horizontalBorder = new ArrayList<Pixel>();
		Double closestUpperNearestRNTickVal = null;
		Double closestLowerNearestRNTickVal = null;
		Integer closestUpperNearestRNTickDist = null;
		Integer closestLowerNearestRNTickDist = null;
		// Calling getRns() in the loop bound builds the surface on first use, so the direct rns
		// reads after it see it. upperBounds and lowerBounds hold the same keys in the same order
		// because putRange writes both, which makes keyAt(k) line up between them.
		for (int k=0; k<getRns().upperBounds.size(); k++) {
			if (rns.upperBounds.keyAt(k) <= xImage &&
				(closestUpperNearestRNTickVal == null || (closestUpperNearestRNTickDist > xImage - rns.upperBounds.keyAt(k)))) {
				closestUpperNearestRNTickVal = rns.upperBounds.valueAt(k);
				closestUpperNearestRNTickDist = xImage - rns.upperBounds.keyAt(k);
			}
			if (rns.lowerBounds.keyAt(k) > xImage &&
				(closestLowerNearestRNTickVal == null || (closestLowerNearestRNTickDist > rns.lowerBounds.keyAt(k)-xImage-1))) {
				closestLowerNearestRNTickVal = rns.lowerBounds.valueAt(k);
				closestLowerNearestRNTickDist = rns.lowerBounds.keyAt(k)-xImage-1;
			}
		}
		// No row range at all: nothing to trace.
		if (closestUpperNearestRNTickDist == null && closestLowerNearestRNTickDist == null)
			return horizontalBorder;
		if (closestUpperNearestRNTickDist == null)
			closestUpperNearestRNTickDist = Integer.MAX_VALUE;
		if (closestLowerNearestRNTickDist == null)
			closestLowerNearestRNTickDist = Integer.MAX_VALUE;
		double closestGridPlaneRN;
		if (closestUpperNearestRNTickDist.intValue() == closestLowerNearestRNTickDist.intValue()) {
			closestGridPlaneRN = (closestUpperNearestRNTickVal + closestUpperNearestRNTickDist
					+ closestLowerNearestRNTickVal - closestLowerNearestRNTickDist) / 2;
		}
		else if (closestUpperNearestRNTickDist < closestLowerNearestRNTickDist)
			closestGridPlaneRN = ((double)closestUpperNearestRNTickVal) + closestUpperNearestRNTickDist;
		else
			closestGridPlaneRN = ((double)closestLowerNearestRNTickVal) - closestLowerNearestRNTickDist;
		// The sampling step is the lattice's mean x step; it must be non-zero or the loop below
		// never advances.
		short step = getMeanImageDist().x;
		// The loop variable is passed to calcZ as the image x coordinate. The last sample is
		// clamped to yMax. Example: yMin 0, yMax 100, step 40 sample 0, 40, 80 and 100.
		for (int y=yMin;y-step<yMax;y+=step) {
			if (y > yMax)
				y = yMax;
			boolean needsExtrapolation = false;
			// binary search of the row border along the image height
			int low = 0;
			int high = imageHeight;
			// Invariant: calcZ at low is below the target and at high reaches it, so high ends at
			// the first pixel row, within one, where z reaches the target; this relies on z
			// growing with image y.
			while (high-low > 1) {
				// A target outside the surface values at the top and bottom of the image skips
				// this sample instead of extrapolating.
				if (rns.calcZ(y, low) > closestGridPlaneRN || rns.calcZ(y, high) < closestGridPlaneRN) {
					needsExtrapolation = true;
					break;
				}
				int middle = (low + high) / 2;
				if (rns.calcZ(y, middle) >= closestGridPlaneRN) {
					high = middle;
				}
				else
					low = middle;
			}
			if (!needsExtrapolation) {
				horizontalBorder.add(new Pixel(y, high));
			}
		}
		return horizontalBorder;
	}

	/**
	 * Same row ranges as calcRNforZ but limited to rows minI..maxI, which may differ from the
	 * lattice bounds, with the mean centre y also computed per row.
	 */
	void recalcZforLatticeRows(RNS rns, int minI, int maxI) {
		for (int i=minI; i<=maxI; i++) {
			double zSum = 0;
			double r0 = 0;
			double rn = 0;
			boolean init = false;
			int zCount=0;
			double yCenter = 0;
			for (int j=minJ; j<=maxJ; j++) {
				LatticeCell cell = getLatticeCell(i, j);
				if (cell == null)
					continue;
				zSum += rns.calcZ(cell.imageObject.getCenterPointX(), cell.imageObject.getCenterPointY());
				yCenter += cell.imageObject.getCenterPointY();
				zCount++;
				double cellminZ = rns.calcZ(cell.imageObject.getCenterPointX(), cell.imageObject.minY);
				double cellmaxZ = rns.calcZ(cell.imageObject.getCenterPointX(), cell.imageObject.maxY);
				if (!init || cellminZ < rn) rn = cellminZ;
				if (!init || cellmaxZ > r0) r0 = cellmaxZ;
				init = true;
			}
			// An empty row divides 0 by 0 here; the zCount test below keeps that row out of the
			// RNS.
			zSum /= zCount;
			yCenter /= zCount;
			if (zCount>0) {
				rns.putRange(i, zSum, rn, r0);
				Object[] args = new Object[]{i, zSum, yCenter};
			}
		}
	}

	public int getMinI() {
		return minI;
	}

	public int getMaxI() {
		return maxI;
	}

	public int getMinJ() {
		return minJ;
	}

	public int getMaxJ() {
		return maxJ;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets the throwable leave as itself; returning RuntimeException lets
		// call sites write throw sneakyThrow(e), so the compiler sees the path end although the
		// method never returns.
		throw (T) thrown;
	}

/**
 * One curve sample: index is the coordinate across the line in pixels, value the weight from
 * getValueAt, between 0 and 1.
 */
public static final class CurveVal {
	int index;
	float value;

	public CurveVal(int i, float f) {
		index = i;
		value = f;
	}
}

/**
 * Grid coordinate stored as two shorts; the constructor truncates, so 40000 becomes -25536.
 */
public static final class LatticeCoord implements Serializable {
	static final long serialVersionUID = 10112014L;
	public short i;
	short j;

	/**
	 * Leaves both indices at 0.
	 */
	LatticeCoord() {
	}

	public LatticeCoord(int i, int j) {
		this.i = (short) i;
		this.j = (short) j;
	}


    @Override
    public final int hashCode() {
		// Hash is the sum of the two indices, so (1, 2) and (2, 1) share a bucket and equals tells
		// them apart.
		return Integer.valueOf(i).hashCode() + Integer.valueOf(j).hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		boolean equal = false;
		// Matches the exact class only.
		if (obj.getClass() == LatticeCoord.class) {
			LatticeCoord other = (LatticeCoord) obj;
			if (other.i == i && other.j == j)
				equal = true;
		}
		return equal;
	}
}

/**
 * Chooses which lines feed a LineFitCurve fit; see lineBuildMode.
 */
static enum LineBuildMode {
	standard, useNeighbours, useNeighboursStraight
}

/**
 * Per-line facts: the cached largest object size of the line and whether the line is large, which
 * calcRNS, calcRNSYM and adjustColumnPositions read to group or space the line differently.
 */
public static class LineDescription implements Serializable {
	static final long serialVersionUID = 10112014L;
	final Lattice lattice;
	boolean isSeparator;
	Pixel maxObjSize;
	public boolean isLarge;

	LineDescription(Lattice outer) {
		lattice = outer;
		isLarge = false;
		isSeparator = false;
		maxObjSize = null;
	}
}

/**
 * One lattice position holding one image object; the back reference lets setImageObject reach the
 * lattice's caches and bounds.
 */
public static class LatticeCell implements Serializable {
	static final long serialVersionUID = 10112014L;
	public ImageObject imageObject;
	public Lattice lattice;

	LatticeCell() {
	}

	LatticeCell(Lattice outer) {
		lattice = outer;
	}

	public ImageObject getImageObject() {
		return imageObject;
	}

	/**
	 * Replaces the cell's object and widens the lattice's pixel bounds. The caches are cleared
	 * first, so they are reset even when the call returns early.
	 */
	public void setImageObject(ImageObject newObject) {
		LatticeCoord ownCoord = null;
		lattice.meanImageDist = null;
		lattice.meanDistAlongHorzLines.clear();
		lattice.maxObjSize = null;
		if(imageObject != null && imageObject != newObject) {
			Object[] logArgs = {imageObject.getCenterPointX(), imageObject.getCenterPointY(),
					imageObject.getWidth(), imageObject.getHeight(), newObject.getCenterPointX(),
					newObject.getCenterPointY(), newObject.getWidth(), newObject.getHeight()};
		}
		// Scans every cell on each call: when another cell holds the object this cell currently
		// holds, the call returns without storing newObject or touching the bounds.
		for (Map.Entry<LatticeCoord, LatticeCell> entry : lattice.points.entrySet()) {
			// the object is already bound to another cell
			if(entry.getValue() != this && entry.getValue().imageObject == imageObject) {
				for (Map.Entry<LatticeCoord, LatticeCell> ownEntry : lattice.points.entrySet()) {
					if(ownEntry.getValue() == this)
						ownCoord = ownEntry.getKey();
				}
				Object[] logArgs = {newObject.getCenterPointX(), newObject.getCenterPointY(),
						entry.getKey().i, entry.getKey().j,
						ownCoord.i, ownCoord.j};
				return;
			}
		}
		// Bounds only grow; replacing an object by a smaller one keeps the old extremes until
		// recalcMinMaxIJXY runs.
		imageObject = newObject;
		if(newObject.minX < lattice.minX)
			lattice.minX = newObject.minX;
		if(newObject.maxX > lattice.maxX)
			lattice.maxX = newObject.maxX;
		if(newObject.minY < lattice.minY)
			lattice.minY = newObject.minY;
		if(newObject.maxY > lattice.maxY)
			lattice.maxY = newObject.maxY;
		if(lattice.minX < 0) {
			Object[] logArgs = {lattice.minX};
		}
	}

	/**
	 * Only objects whose class is exactly DarkObject carry a symbol; for any other object the call
	 * does nothing and getRecognizedSymbol returns null.
	 */
	public void setRecognizedSymbol(RecognizedSymbol symbol) {
		if (imageObject.getClass() == DarkObject.class)
			((DarkObject) imageObject).symbol = symbol;
	}

	public RecognizedSymbol getRecognizedSymbol() {
            return imageObject.getClass() == DarkObject.class
                   ? ((DarkObject) imageObject).symbol
                   : null;
	}
}

   /**
    * Fits one row or column as y = baseY + halfHeight · P(t) with t = (x - centerX) / halfWidth
    * and P of at most four coefficients, in a curve space where x runs along the line; for columns
    * image x and y are swapped on the way in. getValueAt evaluates the curve with a weight that
    * stays 1 up to fadeStart from the centre and falls to 0 at extent. isObjectOnCurve combines
    * that weight with the band upSize above and downSize below the curve into a membership weight.
    * extent 0 marks a curve that could not be fitted or failed its tolerated shape checks.
    */
   public static final class LineFitCurve
    {
        public final int lineIndex;
        public final boolean isHorizontal;
        /**
         * A 1 × 4 row vector of polynomial coefficients, unused entries 0; null when the curve is
         * empty.
         */
        private final Matrix2 coefficients;
        /**
         * Midpoint of the fitted centres along the line, in curve space.
         */
        final int centerX;
        /**
         * Midpoint of the fitted centres across the line; halfWidth and halfHeight scale the two
         * axes to about -1..1.
         */
        final int baseY;
        private final int halfWidth;
        private final int halfHeight;
        /**
         * Band reaches upSize toward larger across coordinates and downSize toward smaller ones,
         * measured from the curve value.
         */
        public int upSize;
        public int downSize;
        /**
         * Objects lying on this line itself, used by updateSizes and as neighbours in
         * isObjectOnCurve.
         */
        List lineObjects;
        final Lattice lattice;
        /**
         * Half length of the region where getValueAt returns values; 0 disables the curve.
         */
        float extent;
        private float fadeStart;
        /**
         * Band limits across the line taken near both ends of the curve; used by isObjectOnCurve
         * and addStraightLineCurves.
         */
        public final int curveYmax;
        public final int curveYmin;

        /**
         * Copies copySource's shape and moves it across the line so that it passes through
         * directionVector, which comes in image (x, y) order. lineIndex is the source's plus
         * lineNum, and extent reaches from centerX to whichever of 0 and dimSize is farther.
         * fadeStart is not assigned here and keeps 0, so the copy's weight falls linearly from 1
         * at centerX to 0 at extent.
         */
        public LineFitCurve( Lattice lattice, LineFitCurve copySource, Pixel directionVector, int dimSize, int lineNum)
        {
            this.lattice = lattice;
            lineObjects = new ArrayList();

            // Swaps the point into curve space for column curves, matching how the source was
            // fitted.
            if (!copySource.isHorizontal)
                directionVector = new Pixel(directionVector.y, directionVector.x);

            centerX = copySource.centerX;
            halfWidth = copySource.halfWidth;
            halfHeight = copySource.halfHeight;
            isHorizontal = copySource.isHorizontal;
            lineIndex = copySource.lineIndex + lineNum;
            this.extent = copySource.extent;
            this.extent = Math.max(centerX, dimSize - centerX);
            CurveVal y0 = copySource.getValueAt(directionVector.x);
            if (y0 == null) {
                Object[] nullArgs = new Object[] { directionVector.x };
            }

            // dy is how far the target lies from the source curve at the same along coordinate.
            // Example: source value 300 at x 400 and target (400, 260) give dy -40, and baseY
            // moves by -40.
            int dy = directionVector.y - y0.index;
            baseY = copySource.baseY + dy;

            Object[] formatArgs = new Object[] { lineNum, dy, directionVector.y, y0.index };

            coefficients = new Matrix2(1, 4);
            coefficients.set(0, 0, copySource.coefficients.get(0, 0));
            coefficients.set(0, 1, copySource.coefficients.get(0, 1));
            coefficients.set(0, 2, copySource.coefficients.get(0, 2));
            coefficients.set(0, 3, copySource.coefficients.get(0, 3));
            upSize = copySource.upSize;
            downSize = copySource.downSize;

            // The copied band may cover at most half the gap to the source. Example: up 20 and
            // down 20 with dy -50 exceed 25, so both scale by 25 / 40 = 0.625 and become 12.
            if (upSize + downSize > (0.5f * Math.abs(dy))) {
                float factor = 0.5f * Math.abs(dy) / (upSize + downSize);
                upSize = (int)(upSize * factor);
                downSize = (int)(downSize * factor);
            }

	        int obj = extent == 0 ? -1000 : getValueAt(centerX - (int)Math.floor(extent) + 1).index;
	        int obj2 = extent == 0 ? -1000 : getValueAt(centerX + (int)Math.floor(extent) - 1).index;
            curveYmax = Math.max(obj, obj2) + upSize;
            curveYmin = Math.min(obj, obj2) - downSize;
	        Object[] formatArgs2 = new Object[] { obj, obj2, upSize, downSize, curveYmax, curveYmin };
        }

        /**
         * Fits the curve for line index from the lattice's cells, optionally with neighbouring
         * lines, weighting each point by its shape, its distance from the centre and its line
         * offset. Size is the mean step, swapped for columns so size.x runs along the line. After
         * the fit, the extent, fade and band are derived and the slope and curvature are checked;
         * a failure throws when tolerateCurvature is false and otherwise disables the curve.
         */
        public LineFitCurve( Lattice lattice, boolean isHorizontal, int index, Pixel size,
          boolean tolerateCurvature, int dimSize, boolean flag) {
            this.lattice = lattice;
            lineObjects = new ArrayList();
            this.isHorizontal = isHorizontal;
            lineIndex = index;

            List liner = new ArrayList(); // line offset of each object
            List objDist = new ArrayList(); // object size across the line
            List lineShift = new ArrayList();

            int minI, maxI, minJ, maxJ;
            // standard mode reads only the line itself; the other modes also read five lines on
            // each side.
            if (isHorizontal) {
                minJ = lattice.minJ;
                maxJ = lattice.maxJ;
                if (lattice.lineBuildMode != LineBuildMode.standard) {
                    minI = index - 5;
                    maxI = index + 5;
                } else
                    minI = maxI = index;
            }
            else {
                minI = lattice.minI;
                maxI = lattice.maxI;
                if (lattice.lineBuildMode != LineBuildMode.standard) {
                    minJ = index - 5;
                    maxJ = index + 5;
                } else
                    minJ = maxJ = index;
                size = new Pixel(size.y, size.x);
            }

            int maxObjSize = Integer.MIN_VALUE;
            List allObjectsList = lattice.lineBuildMode != LineBuildMode.standard ? new ArrayList() : null;
            Set shiftedLines = new HashSet();

            if (lattice.lineBuildMode != LineBuildMode.standard)
                lattice.getMeanImageDistLocal(isHorizontal, index);

            for (int i = minI; i <= maxI; i++) {
                for (int j = minJ; j <= maxJ; j++) {
                    LatticeCell latticeCell = lattice.getLatticeCell(i, j);
                    if (latticeCell != null) {
                        // For columns the centre is swapped so x always runs along the line in the
                        // rest of the constructor.
                        Pixel centerPoint = isHorizontal ? latticeCell.imageObject.getCenterPoint() : new Pixel(latticeCell.imageObject.getCenterPointY(), latticeCell.imageObject.getCenterPointX());
                        // shiftedLines collects the distinct positions along the line (j for
                        // rows); its size decides whether a fit is possible and which degree to
                        // use.
                        shiftedLines.add(Integer.valueOf (isHorizontal ? j : i));
                        int objSize = (isHorizontal ? latticeCell.imageObject.getWidth() : latticeCell.imageObject.getHeight());
                        if (objSize > maxObjSize)
                            maxObjSize = objSize;

                        // Points from neighbouring lines record their signed line offset; points
                        // on the line itself record 0 and are also kept in lineObjects.
                        if (lattice.lineBuildMode != LineBuildMode.standard && (isHorizontal ? index != i : index != j)) {
                            liner.add(Integer.valueOf (isHorizontal ? i - index : j - index));
                        } else {
                            liner.add(Integer.valueOf (0));
                            lineObjects.add(latticeCell.imageObject);
                        }

                        // objDist is the object's size across the line, height for rows.
                        objDist.add(isHorizontal ? latticeCell.imageObject.getHeight() : latticeCell.imageObject.getWidth());
                        lineShift.add(centerPoint);
                        if (allObjectsList != null)
                            allObjectsList.add(latticeCell.imageObject);
                    }
                }
            }

            // In standard mode every point is on the line itself, so lineObjects is already
            // aligned index by index with liner, objDist and lineShift.
            if (allObjectsList == null)
                allObjectsList = lineObjects;

            // At least two distinct positions along the line are needed; otherwise the else branch
            // leaves an empty curve.
            if (shiftedLines.size() > 1) {
                int minObjSize = Integer.MAX_VALUE;
                int maxObjSizeHoly = Integer.MIN_VALUE;
                Iterator it = objDist.iterator();
                while (it.hasNext()) {
                    int t = (Integer)it.next();
                    if (t > maxObjSizeHoly)
                        maxObjSizeHoly = t;
                }

                it = objDist.iterator();
                while (it.hasNext()) {
                    int t = (Integer)it.next();
                    // Smallest across-size above half the largest, so outliers under half size do
                    // not lower it.
                    if (t < minObjSize && t > (0.5f * maxObjSizeHoly))
                        minObjSize = t;
                }

                // Percent by which sizes vary. Up to 5 % gives ratio 1, 70 % or more gives 0,
                // linear in between. Example: sizes 40 and 30 give 25 %, so 1 - 20 / 65 = 0.69,
                // which later scales the extent.
                float decrease = ((float)maxObjSizeHoly - minObjSize) / maxObjSizeHoly * 100f;
                float fixedRatio = decrease <= 5f ? 1f : (decrease >= 70f ? 0f : 1f - (decrease - 5f) / 65f);

                int minY = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;
                int minX = Integer.MAX_VALUE;
                int maxY = Integer.MIN_VALUE;

                for (int i = 0; i < lineShift.size(); i++) {
                    int x = ((Pixel)lineShift.get(i)).x;
                    if (x < minX)
                        minX = x;
                    if (x > maxX)
                        maxX = x;

                    int y = ((Pixel)lineShift.get(i)).y;
                    if (y < minY)
                        minY = y;
                    if (y > maxY)
                        maxY = y;
                }

                centerX = (minX + maxX) / 2;
                baseY = (minY + maxY) / 2;
                halfWidth = maxX - centerX;
                // halfHeight is at least 1, so centres all on one level still give a usable
                // divisor.
                halfHeight = Math.max(1, maxY - baseY);
                Object[] formatArgs4 = new Object[] { centerX, baseY, halfWidth, halfHeight, index };

                List initialLineShift = lineShift;
                lineShift = new ArrayList();

                Iterator it2 = initialLineShift.iterator();
                while (it2.hasNext()) {
                    Pixel value = (Pixel)it2.next();
                    // Along coordinates become relative to centerX; across coordinates stay
                    // absolute and are normalized against baseY during the fit.
                    lineShift.add(new Pixel(value.x - centerX, value.y));
                }

                List coefs = new ArrayList();
                for (int i = 0; i < lineShift.size(); i++) {
                    // Base weight = (size along the line × aspect ratio / largest size along the
                    // line)². Example: a 20 × 40 object on a row where the widest is 40 gives (20
                    // · 0.5 / 40)² = 0.0625.
                    float k = Math.min((float)((ImageObject)allObjectsList.get(i)).getHeight(), (float)((ImageObject)allObjectsList.get(i)).getWidth()) /
                      Math.max(((ImageObject)allObjectsList.get(i)).getHeight(), ((ImageObject)allObjectsList.get(i)).getWidth());
                    coefs.add(Math.pow((isHorizontal ? ((ImageObject)allObjectsList.get(i)).getWidth() : ((ImageObject)allObjectsList.get(i)).getHeight()) * k / maxObjSize, 2.0));

                    if ((Double)coefs.get(i) <= 0.00000000001) {
                        Object[] formatArgs6 = new Object[] { Math.min((float)((ImageObject)allObjectsList.get(i)).getHeight(), (float)((ImageObject)allObjectsList.get(i)).getWidth()),
                          Math.max(((ImageObject)allObjectsList.get(i)).getHeight(), ((ImageObject)allObjectsList.get(i)).getWidth()), maxObjSize };
                    }

                    // Neighbouring lines count less with distance: offset 2 divides the weight by
                    // 9.
                    if ((int)liner.get(i) != 0) {
                        coefs.set(i, (double)coefs.get(i) / Math.pow((Math.abs((int)liner.get(i)) + 1.0), 2.0));
                    }
                    // Weight grows from 1/3 at the centre to 1 at the ends, where points pin down
                    // the shape most.
                    coefs.set(i, (double)coefs.get(i) * (1.0 / 3.0 + (2.0 / 3.0) * Math.pow(((double)((Pixel)lineShift.get(i)).x) / halfWidth, 2.0)));
                }

                int maxLineShift;
                // In non-standard mode this holds the number of points from neighbouring lines;
                // more than one of them routes the fit to fitWithGroups.
                if (lattice.lineBuildMode != LineBuildMode.standard) {
                    int shiftedCount = 0;
                    Iterator it3 = liner.iterator();
                    while (it3.hasNext()) {
                        if ((int)it3.next() != 0)
                            shiftedCount += 1;
                    }
                    maxLineShift = shiftedCount;
                }
                else
                    maxLineShift = 0;

                // Per line offset: the largest across-size in lineShiftSizes and the point count
                // in lineShiftSizes2. SparseIntArray.get returns 0 for missing keys, which the
                // first branch treats as "none yet".
                SparseIntArray lineShiftSizes = new SparseIntArray();
                SparseIntArray lineShiftSizes2 = new SparseIntArray();
                for (int i = 0; i < liner.size(); i++) {
                    Integer lineK = (int)liner.get(i);

                    if (lineShiftSizes.get(lineK) == 0) {
                        lineShiftSizes.put(lineK, (int)objDist.get(i));
                    }
                    else {
                        if ((int)objDist.get(i) > lineShiftSizes.get(lineK))
                            lineShiftSizes.put(lineK, (int)objDist.get(i));
                    }

                    lineShiftSizes2.put(lineK, lineShiftSizes2.get(lineK) + 1);
                }

                // Counts, per line offset, the objects at most half the size of that line's
                // largest.
                SparseIntArray lineShiftSizesSame = new SparseIntArray();
                for (int i = 0; i < liner.size(); i++) {
                    Integer lineK = (int)liner.get(i);
                    if (0.5f * lineShiftSizes.get(lineK) >= (int)objDist.get(i))
                        lineShiftSizesSame.put(lineK, lineShiftSizesSame.get(lineK) + 1);
                }

                // objects at most half the size of the largest one on their line are taken out of the fit
                List sameLines = null;
                for (int i = 0; i < lineShiftSizesSame.size(); i++) {
                    int t = lineShiftSizesSame.keyAt(i);
                    // Small objects are set apart only when they exceed a tenth of their line's
                    // points: 1 of 8 qualifies, 1 of 12 does not.
                    if (lineShiftSizesSame.get(t) * 10 > lineShiftSizes2.get(t)) {
                        List otherLine2 = lineShiftSizesSame.get(t) > 1 ? new ArrayList() : null;

                        // Walking backwards keeps the indices valid while the parallel lists lose
                        // the same entry together.
                        for (int j = lineShift.size() - 1; j >= 0; j--) {
                            if ((lineShiftSizes.get(t) / (int)objDist.get(j)) >= 2) {
                                if ((int)liner.get(j) == t) {
                                    if (otherLine2 != null) {
                                        Pixel shifted = (Pixel)lineShift.get(j);
                                        Pixel restored = new Pixel(shifted.x + centerX, shifted.y);
                                        if (!isHorizontal)
                                            restored = new Pixel(restored.y, restored.x);

                                        // Removed points are kept in image coordinates as an extra
                                        // group, but only when more than one small object was
                                        // counted on that line.
                                        otherLine2.add(restored);
                                    }

                                    lineShift.remove(j);
                                    liner.remove(j);
                                    objDist.remove(j);
                                    coefs.remove(j);
                                }
                            }
                        }

                        if (otherLine2 != null && otherLine2.size() > 0) {
                            if (sameLines == null)
                                sameLines = new ArrayList();

                            sameLines.add(otherLine2);
                        }
                    }
                }
                // Extra groups from the lattice are added to those found here, and the merged list
                // goes to fitWithGroups.
                if (sameLines != null) {
                    if (lattice.additionalPointsLines != null)
                        sameLines.addAll(lattice.additionalPointsLines);
                }
                else
                    sameLines = lattice.additionalPointsLines;

                int totalPoints = 0;
                if (sameLines != null) {
                    Iterator it4 = sameLines.iterator();
                    while (it4.hasNext())
                        totalPoints += ((List)it4.next()).size();
                }

                // Too few points even counting the extra groups: the curve stays empty; centerX
                // and the other geometry have already been set.
                if (lineShift.size() <= 1 && totalPoints + lineShift.size() - (sameLines != null ? sameLines.size() : 0) <= 1) {
                    coefficients = null;
                    fadeStart = 0f;
                    extent = 0f;
                    curveYmax = 0;
                    curveYmin = 0;
                    return;
                }

                double[] coefs2 = new double[coefs.size()];
                for (int j = 0; j < coefs2.length; j++)
                    coefs2[j] = (double)coefs.get(j);

                // parabPower is the number of coefficients: 2 linear, 3 quadratic, 4 cubic. It
                // starts from the distinct positions and is then capped by the straight mode, by
                // the points left, and by the span in steps. Example: 12 positions and 8 points
                // over a span of 300 with step 40 go 4, then 3, then stay 3.
                int parabPower;
                if (shiftedLines.size() <= 3)
                    parabPower = 2;
                else {
                    if (shiftedLines.size() <= 10)
                        parabPower = 3;
                    else
                        parabPower = 4;
                }

                if (lattice.lineBuildMode == LineBuildMode.useNeighboursStraight) {
                    parabPower = 2;
                }

                if (lineShift.size() <= 3)
                    parabPower = 2;
                else
                    if (lineShift.size() <= 10)
                        if (parabPower > 3)
                            parabPower = 3;

                if (parabPower >= 3) {
                    int spanCount = (maxX - minX) / size.x;
                    if (spanCount <= 3)
                        parabPower = 2;
                    else
                        if (spanCount <= 10)
                            parabPower = 3;
                }

                // A plain weighted fit when at most one neighbour point and no extra groups exist;
                // otherwise the grouped fit with extra offset columns.
                Matrix2 fitResult = maxLineShift <= 1 && sameLines == null ?
                  fitPolynomial(lineShift, coefs2, parabPower) :
                  fitWithGroups(lineShift, coefs2, parabPower, liner, sameLines);

                // Only the polynomial part of the fit result is kept; extra columns from
                // fitWithGroups, the line-offset slope and group offsets, are dropped.
                coefficients = new Matrix2(1, 4);
                for (int i = 0; i < 4; i++) {
                    if (i < parabPower) {
                        coefficients.set(0, i, fitResult.get(i, 0));
                    }
                    else {
                        coefficients.set(0, i, 0.0);
                    }
                }

                // base grows with the fitted span and shrinks with the size variation and the
                // curvature. Example: span 400, across step 40, ratio 1 and no curvature give
                // round(0.964 · 80) = 77, so fadeStart = 200 + 77 = 277 and extent = 354.
                int sX = size.y * 2;
                int base = (int)Math.round((1.0 - Math.exp((maxX - minX) * (-1.0f / size.y / 3.0f))) * sX * fixedRatio *
                  Math.exp((float)(halfHeight * -3) / halfWidth * (Math.abs(3.0 * coefficients.get(0, 3)) +
                  Math.abs(2.0 * coefficients.get(0, 2)))));
                fadeStart = (maxX - minX) / 2 + base;
                extent = base + fadeStart;

                if (lattice.lineBuildMode == LineBuildMode.useNeighboursStraight) {
                    // Straight mode lets the curve reach the farther image edge from its centre.
                    this.extent = Math.max(centerX, dimSize - centerX);
                }

                // updateSizes needs the coefficients and extent set above, since it evaluates the
                // curve at each object.
                updateSizes(lineObjects);

                // With extent 0, -100 stands in for both ends.
                int obj = extent == 0 ? -100 : getValueAt(centerX - (int)Math.floor(extent) + 1).index;
                int obj2 = extent == 0 ? -100 : getValueAt(centerX + (int)Math.floor(extent) - 1).index;
                curveYmax = Math.max(obj, obj2) + upSize;
                curveYmin = Math.min(obj, obj2) - downSize;

                // reject curves whose slope or curvature exceeds the allowed limit
                try {
                    // Each term is one part of the pixel slope dy/dx = halfHeight / halfWidth ·
                    // (c1 + 2·c2·t + 3·c3·t²); the sums below combine them with the signs they
                    // take at t = 1 and t = -1. Every check uses the same fixed limit, and a NaN
                    // also fails.
                    double slope = Math.abs(coefficients.get(0, 1) * halfHeight / halfWidth);
                    if (slope > 0.5799999833106995 || Double.isNaN(slope))
                        throw new Exception(String.format("\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d\u0438\u0435 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0433\u043e \u043d\u0430\u043a\u043b\u043e\u043d\u0430 \u043a\u0440\u0438\u0432\u043e\u0439: %.4f",
                          Double.valueOf(coefficients.get(0, 1))));

                    double curvature2 = 2.0 * coefficients.get(0, 2) * halfHeight / halfWidth;
                    if (Math.abs(curvature2) > 0.5799999833106995 || Double.isNaN(curvature2))
                        throw new Exception(String.format("\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d\u0438\u0435 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 \u043a\u0440\u0438\u0432\u0438\u0437\u043d\u044b (2): %.8f \u043f\u0440\u0438 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 %.8f",
                          Double.valueOf(curvature2), Double.valueOf(0.5799999833106995)));

                    double curvature3 = 3.0 * coefficients.get(0, 3) * halfHeight / halfWidth;
                    if (Math.abs(curvature3) > 0.5799999833106995 || Double.isNaN(curvature3))
                        throw new Exception(String.format("\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d\u0438\u0435 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 \u043a\u0440\u0438\u0432\u0438\u0437\u043d\u044b (3): %.8f \u043f\u0440\u0438 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 %.8f",
                          Double.valueOf(curvature3), Double.valueOf(0.5799999833106995)));

                    if (Math.abs(curvature2 + curvature3) > 0.5799999833106995)
                        throw new Exception(String.format("\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d\u0438\u0435 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 \u043a\u0440\u0438\u0432\u0438\u0437\u043d\u044b (2+3): %.8f \u043f\u0440\u0438 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 %.8f",
                          Double.valueOf(curvature2 + curvature3), Double.valueOf(0.5799999833106995)));

                    if (Math.abs(curvature2 - curvature3) > 0.5799999833106995)
                        throw new Exception(String.format("\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d\u0438\u0435 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 \u043a\u0440\u0438\u0432\u0438\u0437\u043d\u044b (2-3): %.8f \u043f\u0440\u0438 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 %.8f",
                          Double.valueOf(curvature2 - curvature3), Double.valueOf(0.5799999833106995)));

                    if (Math.abs(slope + curvature2 + curvature3) > 0.5799999833106995)
                        throw new Exception(String.format("\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d\u0438\u0435 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 \u043a\u0440\u0438\u0432\u0438\u0437\u043d\u044b (1+2+3): %.8f \u043f\u0440\u0438 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 %.8f",
                          Double.valueOf(slope + curvature2 + curvature3), Double.valueOf(0.5799999833106995)));

                    if (Math.abs(slope - curvature2 + curvature3) > 0.5799999833106995)
                        throw new Exception(String.format("\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d\u0438\u0435 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 \u043a\u0440\u0438\u0432\u0438\u0437\u043d\u044b (1-2+3): %.8f \u043f\u0440\u0438 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 %.8f",
                          Double.valueOf(slope - curvature2 + curvature3), Double.valueOf(0.5799999833106995)));
                }
                catch (Exception ex) {
                    // Without tolerance the exception leaves the constructor; with it the curve is
                    // disabled by zeroing fadeStart and extent, while curveYmax and curveYmin keep
                    // their values.
                    if (!tolerateCurvature)
                        throw sneakyThrow(ex);
                    fadeStart = 0f;
                    extent = 0f;
                    ex.getMessage();
                }
            }
            else {
                coefficients = null;
                fadeStart = 0f;
                extent = 0f;
                centerX = 0;
                baseY = 0;
                halfWidth = 0;
                halfHeight = 0;
                curveYmax = 0;
                curveYmin = 0;
            }
        }

        /**
         * Weighted least squares of the normalized across offsets against powers t⁰..t^(degree-1)
         * of the along position, returning a degree × 1 column of coefficients.
         */
        private Matrix2 fitPolynomial(List data, double[] weights, int degree) {
            Matrix2 x = new Matrix2(data.size(), degree);

            for (int i = 0; i < data.size(); i++) {
                // data already holds along coordinates relative to centerX, so only scaling is
                // needed here.
                float t = ((float)(((Pixel)data.get(i)).x)) / halfWidth;
                for (int r = 0; r < degree; r++) {
                    x.set(i, r, Math.pow(t, r));
                }
            }

            Matrix2 y = new Matrix2(data.size(), 1);
            for (int i = 0; i < data.size(); i++) {
                float t2 = (float)(((Pixel)data.get(i)).y - baseY) / halfHeight;
                y.set(i, 0, t2);
            }
            // weighted least squares: (X^T W X)^-1 X^T W y
            return Matrix2.multiply(Matrix2.multiplyDiagonal(Matrix2.multiply(Matrix2.invert(Matrix2.multiply(
                    Matrix2.multiplyDiagonal(Matrix2.transpose(x), weights), x)),
                    Matrix2.transpose(x)), weights), y);
        }

        /**
         * Grouped fit: points from neighbouring lines add a shared linear term in their line
         * offset, and every extra group of points gets its own constant column. Groups lie in
         * image coordinates and are swapped into curve space here. Any failure, including a zero
         * step, is rethrown unchecked.
         */
        private Matrix2 fitWithGroups(List data, double[] weights, int degree, List groups, List initialLineShift) {
            try
            {
            short mid;
            if (isHorizontal)
                mid = lattice.getMeanImageDist().y;
            else
                mid = lattice.getMeanImageDist().x;
            // The step across the line is preferred; the step along it is the fallback, and 0 on
            // both axes throws.
            if (mid == 0) {
                if (isHorizontal)
                    mid = lattice.getMeanImageDist().x;
                else
                    mid = lattice.getMeanImageDist().y;
                if (mid == 0)
                    throw new Exception("getMeanImageDist() \u0440\u0430\u0432\u043d\u043e 0 \u043f\u043e \u0434\u0432\u0443\u043c \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u0430\u043c");
            }

            List lineShift = null;
            List sameLinesGroups = null;
            int totalPoints = 0;

            if (initialLineShift != null) {
                int sum = 0;
                int count = 0;
                for (int i = 0; i < data.size(); i++) {
                    // Moves every data point back onto this line by its line offset times the
                    // step, and averages them to locate the line across.
                    int t = ((Pixel)data.get(i)).y - (int)groups.get(i) * mid;
                    sum += t;
                    count++;
                }
                int lineCenterDim = sum / count;

                sameLinesGroups = null;
                for (List group : (List<List>) initialLineShift) {
                    int sumAdditionalGroupLine = 0;
                    int count2Group = 0;
                    for (int k = 0; k < group.size(); k++) {
                        sumAdditionalGroupLine += isHorizontal ? ((Pixel)group.get(k)).y : ((Pixel)group.get(k)).x;
                        count2Group++;
                    }
                    int meanAdditionalGroupLine = sumAdditionalGroupLine / count2Group;

                    // An extra group is kept when its mean lies within five steps of the line.
                    // Example: step 40 and line at 300: a group at 385 is 85 away, so it is kept
                    // with distance max(1, 85 / 40) = 2; a group at 520 is 220 away and dropped.
                    int shifD = Math.abs(meanAdditionalGroupLine - lineCenterDim);

                    if (shifD <= mid * 5) {
                        if (lineShift == null) {
                            lineShift = new ArrayList();
                            sameLinesGroups = new ArrayList();
                        }
                        if (!isHorizontal) {
                            List swapped = new ArrayList();
                            Iterator it4 = group.iterator();
                            while (it4.hasNext())
                            {
                                Pixel p = (Pixel)it4.next();
                                swapped.add(new Pixel(p.y, p.x));
                            }

                            lineShift.add(swapped);
                        }
                        else
                            lineShift.add(group);

                        sameLinesGroups.add(Math.max(1, shifD / mid));
                        totalPoints += count2Group;
                    }
                }
            }
            else
                sameLinesGroups = null;
            double maxLineShift = 0;
            Iterator it5 = groups.iterator();
            while (it5.hasNext()) {
                double shift = Math.abs((int)it5.next());
                if (shift > maxLineShift)
                    maxLineShift = shift;
            }

            // One more column when neighbour points exist, for the line-offset term.
            int parabPower2 = degree + (maxLineShift > 0 ? 1 : 0);

            int lineShiftSize = lineShift != null ? lineShift.size() : 0;
            Matrix2 x = new Matrix2(data.size() + totalPoints, parabPower2 + lineShiftSize);

            for (int i = 0; i < data.size(); i++) {
                double t = (double)((Pixel)data.get(i)).x / halfWidth;
                for (int j = 0; j < degree; j++)
                    x.set(i, j, Math.pow(t, j));

                if (maxLineShift > 0)
                    x.set(i, degree, (int)groups.get(i) / maxLineShift);
            }

            double[] dataWeights;
            if (totalPoints > 0) {
                dataWeights = new double[weights.length + totalPoints];
                for (int i = 0; i < weights.length; i++)
                    dataWeights[i] = weights[i];

                // each extra line gets its own offset column and a weight falling with its distance
                int row = data.size();
                for (int j = 0; j < lineShift.size(); j++) {
                    Iterator it6 = ((List)lineShift.get(j)).iterator();
                    while (it6.hasNext()){
                        Pixel pixel = (Pixel)it6.next();
                        double t = ((double)pixel.x - centerX) / halfWidth;
                        for (int r = 0; r < degree; r++)
                            x.set(row, r, Math.pow(t, r));

                        // The group's constant column sits after the polynomial and the optional
                        // offset column.
                        x.set(row, (maxLineShift > 0 ? 1 : 0) + degree + j, 1.0);
                        // Weight falls with the group's distance in lines: distance 2 gives 1/3.
                        dataWeights[row] = 1.0 / ((int)sameLinesGroups.get(j) + 1);
                        row += 1;
                    }
                }
            }
            else
                dataWeights = weights;

            Matrix2 y = new Matrix2(data.size() + totalPoints, 1);
            for (int i = 0; i < data.size(); i++) {
                double t = (double)(((Pixel)data.get(i)).y - baseY) / halfHeight;
                y.set(i, 0, t);
                data.get(i);
            }

            if (totalPoints > 0) {
                int point = data.size();
                for (int j = 0; j < lineShift.size(); j++) {
                    Iterator it7 = ((List)lineShift.get(j)).iterator();
                    while (it7.hasNext()) {
                        Pixel pixel = (Pixel)it7.next();
                        double t = (double)(pixel.y - baseY) / halfHeight;
                        y.set(point, 0, t);
                        point++;
                    }
                }
            }

            return Matrix2.multiply(Matrix2.multiplyDiagonal(Matrix2.multiply(Matrix2.invert(
              Matrix2.multiply(Matrix2.multiplyDiagonal(Matrix2.transpose(x), dataWeights), x)),
              Matrix2.transpose(x)), dataWeights), y);
            }
            catch (Throwable ex) {
                throw sneakyThrow(ex);
            }
        }

        /**
         * Sets the band around the curve. Without line objects both sides get a quarter of the
         * lattice's largest object size across the line. Otherwise each side grows until it
         * reaches every object's edge, measured from the curve value at the object's centre.
         * Example: curve 300, object spanning 280..318 give upSize 18 and downSize 20. The band
         * only grows from its starting values.
         */
        private void updateSizes( List lineObjects) {
            if (lineObjects.size() == 0) {
                short maxSize;
                if (isHorizontal)
                    maxSize = lattice.getMaxObjSize().y;
                else
                    maxSize = lattice.getMaxObjSize().x;

                upSize = maxSize / 4;
                downSize = maxSize / 4;
            }

            Iterator it = lineObjects.iterator();
            while (it.hasNext()) {
                ImageObject object = (ImageObject)it.next();
                int center = isHorizontal ? object.getCenterPointX() : object.getCenterPointY();
                CurveVal value = getValueAt(center);
                // Objects beyond the curve's reach are skipped.
                if (value == null) {
                    Object[] formatArgs = new Object[] { center };
                    continue;
                }

                int curveY = value.index;
                int distance;
                if (isHorizontal)
                    distance = object.maxY;
                else
                    distance = object.maxX;
                distance -= curveY;

                if (distance > upSize)
                    upSize = distance;

                distance = curveY - (isHorizontal ? object.minY : object.minX);
                if (distance > downSize)
                    downSize = distance;
            }
        }

        /**
         * Returns null for a disabled curve or when x lies more than extent + 1 from the centre;
         * otherwise the rounded pixel value of the cubic and its weight.
         */
        public final CurveVal getValueAt( int x) {
            int dist = Math.abs(x - centerX);
            CurveVal result;
            if (extent != 0f && !(dist > (extent + 1))) {
                double t = (double)(x - centerX) / halfWidth;
                double lowOrder = coefficients.get(0, 0) + coefficients.get(0, 1) * t + coefficients.get(0, 2) * t * t;
                int y = (int)Math.round((t * (coefficients.get(0, 3) * t * t) + lowOrder) * halfHeight) + baseY;
                // Weight is 1 up to fadeStart, then linear down to 0 at extent, clamped at 0
                // beyond. Example: fadeStart 277, extent 354, distance 315 give 1 - 38 / 77 =
                // 0.51. When extent equals fadeStart the float division gives infinity and the
                // weight 0.
                float weight = Math.max(0f, dist <= fadeStart ? 1f : 1f - (dist - fadeStart) / (extent - fadeStart));
                result = new CurveVal(y, weight);
            }
            else
                result = null;

            return result;
        }

        /**
         * Membership weight = curve weight × the part of obj's across size inside the band [curve
         * - downSize, curve + upSize], divided by its full size. Example: curve 300 with up 18 and
         * down 20, object 290..330 of size 40: overlap 318 - 290 = 28, so the weight is 28 / 40
         * times the curve weight. Returns 0 when any test below rejects obj.
         */
        public final float isObjectOnCurve( ImageObject obj) {
            int along = isHorizontal ? obj.getCenterPointX() : obj.getCenterPointY();
            int across = isHorizontal ? obj.getCenterPointY() : obj.getCenterPointX();
            CurveVal curveValue = getValueAt(along);
            if (curveValue == null || curveValue.value == 0f)
                return 0f;

            // Quick rejection against the band at the curve ends.
            if ((isHorizontal ? obj.minY : obj.minX) >= curveYmax || (isHorizontal ? obj.maxY : obj.maxX) <= curveYmin)
                return 0f;

            List objects = lineObjects;
            ImageObject left = null;
            ImageObject right = null;

            int rightDist = Integer.MAX_VALUE;
            int leftDist = Integer.MAX_VALUE;
            Iterator it = objects.iterator();
            while (it.hasNext()) {
                ImageObject candidate = (ImageObject)it.next();
                int dist = along - (isHorizontal ? candidate.getCenterPointX() : candidate.getCenterPointY());
                // left is the nearest line object at or before obj along the line, right the
                // nearest after it; right's along coordinate is therefore strictly greater than
                // left's, so the divisor below is never 0.
                if (dist >= 0 && dist < leftDist) {
                    leftDist = dist;
                    left = candidate;
                }
                else
                    if (dist < 0 && Math.abs(dist) < rightDist) {
                        rightDist = -dist;
                        right = candidate;
                    }
            }

            // the object must lie within the band between the nearest line objects on both sides
            if (left != null && right != null) {
                // Centre line interpolated between left and right in integer arithmetic. Example:
                // left (100, 300), right (140, 308) and obj at 120 give 300 + 20 · 8 / 40 = 304;
                // obj's centre must lie between 304 - upSize and 304 + downSize.
                if ((float)across < ((isHorizontal ? left.getCenterPointY() - upSize : left.getCenterPointX() - upSize) +
                  (along - (isHorizontal ? left.getCenterPointX() : left.getCenterPointY())) *
                  (isHorizontal ? right.getCenterPointY() - left.getCenterPointY() :
                  right.getCenterPointX() - left.getCenterPointX()) /
                  ((isHorizontal ? right.getCenterPointX() : right.getCenterPointY()) -
                  (isHorizontal ? left.getCenterPointX() : left.getCenterPointY()))))
                {
                    return 0f;
                }
                else {
                    if ((float)across > ((isHorizontal ? left.getCenterPointY() + downSize : left.getCenterPointX() + downSize) +
                      (along - (isHorizontal ? left.getCenterPointX() : left.getCenterPointY())) *
                      (isHorizontal ? right.getCenterPointY() - left.getCenterPointY() :
                      right.getCenterPointX() - left.getCenterPointX()) /
                      ((isHorizontal ? right.getCenterPointX() : right.getCenterPointY()) -
                      (isHorizontal ? left.getCenterPointX() : left.getCenterPointY()))))
                    {
                        return 0f;
                    }
                }
            }

            // Overlap is measured against the fitted curve value, not the interpolated line.
            int overlap = Math.min(isHorizontal ? obj.maxY : obj.maxX, curveValue.index + upSize) -
              Math.max(isHorizontal ? obj.minY : obj.minX, curveValue.index - downSize);
            if (overlap <= 0) {
                return 0f;
            }
            else {
                return curveValue.value * overlap / (isHorizontal ? obj.getHeight() : obj.getWidth());
            }
        }

        /**
         * Performs the same tests in the same order as isObjectOnCurve and returns the same
         * values; the rejecting branches also collect both neighbours' centres and sizes.
         */
        public final float isObjectOnCurveDebug( ImageObject obj) {
            int along = isHorizontal ? obj.getCenterPointX() : obj.getCenterPointY();
            int across = isHorizontal ? obj.getCenterPointY() : obj.getCenterPointX();
            CurveVal curveValue = getValueAt(along);
            if (curveValue == null || curveValue.value == 0f)
            {
                return 0f;
            }

            if ((isHorizontal ? obj.minY : obj.minX) >= curveYmax || (isHorizontal ? obj.maxY : obj.maxX) <= curveYmin)
            {
                return 0f;
            }

            List objects = lineObjects;
            ImageObject left = null;
            ImageObject right = null;

            int rightDist = Integer.MAX_VALUE;
            int leftDist = Integer.MAX_VALUE;
            Iterator it = objects.iterator();
            while (it.hasNext()) {
                ImageObject candidate = (ImageObject)it.next();
                int dist = along - (isHorizontal ? candidate.getCenterPointX() : candidate.getCenterPointY());
                if (dist >= 0 && dist < leftDist) {
                    leftDist = dist;
                    left = candidate;
                }
                else
                    if (dist < 0 && Math.abs(dist) < rightDist) {
                        rightDist = -dist;
                        right = candidate;
                    }
            }

            if (left != null && right != null) {
                if ((float)across < ((isHorizontal ? left.getCenterPointY() - upSize : left.getCenterPointX() - upSize) +
                  (along - (isHorizontal ? left.getCenterPointX() : left.getCenterPointY())) *
                  (isHorizontal ? right.getCenterPointY() - left.getCenterPointY() :
                  right.getCenterPointX() - left.getCenterPointX()) /
                  ((isHorizontal ? right.getCenterPointX() : right.getCenterPointY()) -
                  (isHorizontal ? left.getCenterPointX() : left.getCenterPointY()))))
                {
                    Object[] arr = new Object[] { left.getCenterPointX(), left.getCenterPointY(), left.getWidth(), left.getHeight(), right.getCenterPointX(), right.getCenterPointY(), right.getWidth(), right.getHeight() };
                    return 0f;
                }

                if ((float)across > ((isHorizontal ? left.getCenterPointY() + downSize : left.getCenterPointX() + downSize) +
                  (along - (isHorizontal ? left.getCenterPointX() : left.getCenterPointY())) *
                  (isHorizontal ? right.getCenterPointY() - left.getCenterPointY() :
                  right.getCenterPointX() - left.getCenterPointX()) /
                  ((isHorizontal ? right.getCenterPointX() : right.getCenterPointY()) -
                  (isHorizontal ? left.getCenterPointX() : left.getCenterPointY()))))
                {
                    Object[] arr = new Object[] { left.getCenterPointX(), left.getCenterPointY(), left.getWidth(), left.getHeight(), right.getCenterPointX(), right.getCenterPointY(), right.getWidth(), right.getHeight() };
                    return 0f;
                }

            }

            int overlap = Math.min(isHorizontal ? obj.maxY : obj.maxX, curveValue.index + upSize) -
              Math.max(isHorizontal ? obj.minY : obj.minX, curveValue.index - downSize);

            if (overlap <= 0) {
                return 0f;
            }
            else {
                return curveValue.value * overlap / (isHorizontal ? obj.getHeight() : obj.getWidth());
            }
        }

        // rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

/**
 * Surface z(x, y) from calcRNS or calcRNSYM plus, per row, the mean z of the cell centres and the
 * z range spanned by its objects. calcRN turns a z value back into a row number using those
 * ranges.
 */
public static class RNS {

    /**
     * Column vector; calcZ reads entries 0..9, where entry 9 serves as the constant and holds the
     * fitted offset of the first group.
     */
    Matrix2 coefficients;
    /**
     * Half of the image width and height, used both as the shift and as the scale of the
     * normalization; width 1000 maps x 750 to 0.5.
     */
    double centerX;
    double centerY;
    /**
     * Row index to mean centre z; lowerBounds holds each row's smallest z and upperBounds its
     * largest.
     */
    public SparseArray<Double> d = new SparseArray();
    SparseArray<Double> lowerBounds = new SparseArray();
    SparseArray<Double> upperBounds = new SparseArray();

    RNS(Matrix2 coffs, double centerX, double centerY) {
        coefficients = coffs;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    /**
     * Normalizes the point around the image centre and evaluates the cubic in the same term order
     * as the design matrix columns.
     */
    public double calcZ(int x, int y) {
        double xFact = ((double) x - centerX) / centerX;
        double yFact = ((double) y - centerY) / centerY;
        double xFact2 = xFact * xFact;
        double yFact2 = yFact * yFact;

        return coefficients.get(0, 0) * xFact2 * xFact
                + coefficients.get(1, 0) * xFact2 * yFact
                + coefficients.get(2, 0) * xFact * yFact2
                + coefficients.get(3, 0) * yFact * yFact2
                + coefficients.get(4, 0) * xFact2

                + coefficients.get(5, 0) * xFact * yFact
                + coefficients.get(6, 0) * yFact2
                + coefficients.get(7, 0) * xFact

                + coefficients.get(8, 0) * yFact
                + coefficients.get(9, 0);
    }

    /**
     * Writes the same key into all three arrays, so index k in one refers to the same row in the
     * others.
     */
    final void putRange(int n, double centerZ, double lowerZ, double upperZ) {
        d.put(Integer.valueOf(n), Double.valueOf(centerZ));
        lowerBounds.put(Integer.valueOf(n), Double.valueOf(lowerZ));
        upperBounds.put(Integer.valueOf(n), Double.valueOf(upperZ));
    }

    /**
     * A z value lying in exactly one row's range returns that row. Otherwise the row centres
     * nearest below and above z are extrapolated, one row per z unit, and the two results
     * averaged. Example: centres row 2 at 2.1 and row 3 at 3.0 with z 2.6 give (2 + 0.5 + 3 - 0.4)
     * / 2 = 2.55, which rounds to 3. With only one side known that side alone is used; with no
     * rows z itself is rounded.
     */
    public int calcRN(double z) {
        double lowerBound = 0.0D;
        Integer lowerBoundN = null;
        double upperBound = 0.0D;

        for (int i = 0; i < d.size(); i++) {
            lowerBound = lowerBounds.valueAt(i).doubleValue();
            upperBound = upperBounds.valueAt(i).doubleValue();
            if (z >= lowerBound && z <= upperBound) {
                // ambiguous: z falls into more than one range
                if (lowerBoundN != null) {
                    lowerBoundN = null;
                    break;
                }
                lowerBoundN = Integer.valueOf(d.keyAt(i));
            }
        }

        if (lowerBoundN != null) {
            return lowerBoundN.intValue();
        } else {
            Double interimLowerBound = null;
            Double interimUpperBound = null;
            int interimLowerBoundN = 0;
            int interimUpperBoundN = 0;

            for (int i = 0; i < d.size(); i++) {
                double value = d.valueAt(i).doubleValue();
                int number = d.keyAt(i);
                // A centre exactly equal to z counts on neither side.
                if ((value < z)
                        && (interimLowerBound == null || interimLowerBound.doubleValue() < value)) {
                    interimLowerBound = Double.valueOf(value);
                    interimLowerBoundN = number;

                } else if (value > z && (interimUpperBound == null || interimUpperBound.doubleValue() > value)) {
                    interimUpperBound = Double.valueOf(value);
                    interimUpperBoundN = number;
                }
            }

            if (interimLowerBound != null || interimUpperBound != null) {
                if (interimLowerBound == null)
                    return interimUpperBoundN - (int) Math.round(interimUpperBound.doubleValue() - z);
                if (interimUpperBound == null)
                    return interimLowerBoundN + (int) Math.round(z - interimLowerBound.doubleValue());
                else
                    return (int) Math.round((interimLowerBoundN + z - interimLowerBound.doubleValue()
                            + interimUpperBoundN - interimUpperBound.doubleValue() + z)
                            / 2.0D);
            } else {
                return (int) Math.round(z);
            }
        }
    }
}
}
