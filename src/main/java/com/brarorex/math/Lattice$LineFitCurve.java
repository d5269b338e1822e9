package com.brarorex.math;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.Matrix2;

   public final class  Lattice$LineFitCurve
    {
        public final int lineIndex;
        public final boolean isHorizontal;
        private final Matrix2 coefficients;
        final int centerX;
        final int baseY;
        private final int halfWidth;
        private final int halfHeight;
        public int upSize;
        public int downSize;
        List lineObjects;
        final Lattice lattice;
        float extent;
        private float fadeStart;
        public final int curveYmax;
        public final int curveYmin;

        /**
         * Copies copySource moved lineNum lines across. The shape, centre and half sizes are
         * reused, and only baseY moves. directionVector gives a point the new curve must pass
         * through. fadeStart is not copied and stays 0, so the weight falls linearly from 1 at
         * centerX to 0 at extent.
         */
        public Lattice$LineFitCurve( Lattice lattice, Lattice$LineFitCurve copySource, Pixel directionVector, int dimSize, int lineNum)
        {
            this.lattice = lattice;
            lineObjects = new ArrayList();

            if (!copySource.isHorizontal)
                directionVector = new Pixel(directionVector.y, directionVector.x);

            centerX = copySource.centerX;
            halfWidth = copySource.halfWidth;
            halfHeight = copySource.halfHeight;
            isHorizontal = copySource.isHorizontal;
            lineIndex = copySource.lineIndex + lineNum;
            this.extent = copySource.extent;
            // Overwrites the copied extent so the curve reaches the farther edge of 0..dimSize.
            // For example, centerX 300 with dimSize 1000 gives 700.
            this.extent = Math.max(centerX, dimSize - centerX);
            // Uses copySource's own extent, so directionVector.x must lie within its extent + 1 of
            // the centre.
            Lattice$CurveVal y0 = copySource.getValueAt(directionVector.x);
            if (y0 == null) {
                Object[] nullArgs = new Object[] { directionVector.x };
            }

            int dy = directionVector.y - y0.index;
            baseY = copySource.baseY + dy;

            Object[] formatArgs = new Object[] { lineNum, dy, directionVector.y, y0.index };

            // The coefficients go into a new matrix, so the two curves never share one.
            coefficients = new Matrix2(1, 4);
            coefficients.set(0, 0, copySource.coefficients.get(0, 0));
            coefficients.set(0, 1, copySource.coefficients.get(0, 1));
            coefficients.set(0, 2, copySource.coefficients.get(0, 2));
            coefficients.set(0, 3, copySource.coefficients.get(0, 3));
            upSize = copySource.upSize;
            downSize = copySource.downSize;

            // Shrinks the band so up + down stays within half the line spacing. For example, up 12
            // and down 8 with dy 30 gives 20 > 15, so factor 0.75 yields 9 and 6.
            if (upSize + downSize > (0.5f * Math.abs(dy))) {
                float factor = 0.5f * Math.abs(dy) / (upSize + downSize);
                upSize = (int)(upSize * factor);
                downSize = (int)(downSize * factor);
            }

	        // The ends are evaluated one pixel inside the extent. The sentinel is used when there
	        // is no curve.
	        int obj = extent == 0 ? -1000 : getValueAt(centerX - (int)Math.floor(extent) + 1).index;
	        int obj2 = extent == 0 ? -1000 : getValueAt(centerX + (int)Math.floor(extent) - 1).index;
            curveYmax = Math.max(obj, obj2) + upSize;
            curveYmin = Math.min(obj, obj2) - downSize;
	        Object[] formatArgs2 = new Object[] { obj, obj2, upSize, downSize, curveYmax, curveYmin };
        }

        /**
         * Builds a curve through the cell centres of one lattice row or column. Vertical curves
         * swap x and y, so all the code works in along/across coordinates. Outside the standard
         * mode, cells up to 5 lines away on either side are also gathered, with their line offset
         * recorded in liner.
         */
        public Lattice$LineFitCurve( Lattice lattice, boolean isHorizontal, int index, Pixel size,
          boolean tolerateCurvature, int dimSize, boolean flag) {
            this.lattice = lattice;
            lineObjects = new ArrayList();
            this.isHorizontal = isHorizontal;
            lineIndex = index;

            List liner = new ArrayList(); // line offset of each object
            List objDist = new ArrayList(); // object size across the line
            List lineShift = new ArrayList();

            int minI, maxI, minJ, maxJ;
            if (isHorizontal) {
                minJ = lattice.minJ;
                maxJ = lattice.maxJ;
                if (lattice.lineBuildMode != Lattice$LineBuildMode.standard) {
                    minI = index - 5;
                    maxI = index + 5;
                } else
                    minI = maxI = index;
            }
            else {
                minI = lattice.minI;
                maxI = lattice.maxI;
                if (lattice.lineBuildMode != Lattice$LineBuildMode.standard) {
                    minJ = index - 5;
                    maxJ = index + 5;
                } else
                    minJ = maxJ = index;
                size = new Pixel(size.y, size.x);
            }

            int maxObjSize = Integer.MIN_VALUE;
            // allObjectsList stays index-aligned with liner, objDist and lineShift. In the
            // standard mode every cell has offset 0, so lineObjects holds exactly those objects
            // and is used in its place.
            List allObjectsList = lattice.lineBuildMode != Lattice$LineBuildMode.standard ? new ArrayList() : null;
            Set shiftedLines = new HashSet();

            if (lattice.lineBuildMode != Lattice$LineBuildMode.standard)
                lattice.getMeanImageDistLocal(isHorizontal, index);

            for (int i = minI; i <= maxI; i++) {
                for (int j = minJ; j <= maxJ; j++) {
                    Lattice$LatticeCell latticeCell = lattice.getLatticeCell(i, j);
                    if (latticeCell != null) {
                        Pixel centerPoint = isHorizontal ? latticeCell.imageObject.getCenterPoint() : new Pixel(latticeCell.imageObject.getCenterPointY(), latticeCell.imageObject.getCenterPointX());
                        // Counts distinct positions along the curve. Fewer than two means nothing
                        // can be fitted, which is the else branch at the end.
                        shiftedLines.add(Integer.valueOf (isHorizontal ? j : i));
                        int objSize = (isHorizontal ? latticeCell.imageObject.getWidth() : latticeCell.imageObject.getHeight());
                        if (objSize > maxObjSize)
                            maxObjSize = objSize;

                        if (lattice.lineBuildMode != Lattice$LineBuildMode.standard && (isHorizontal ? index != i : index != j)) {
                            liner.add(Integer.valueOf (isHorizontal ? i - index : j - index));
                        } else {
                            liner.add(Integer.valueOf (0));
                            lineObjects.add(latticeCell.imageObject);
                        }

                        objDist.add(isHorizontal ? latticeCell.imageObject.getHeight() : latticeCell.imageObject.getWidth());
                        lineShift.add(centerPoint);
                        if (allObjectsList != null)
                            allObjectsList.add(latticeCell.imageObject);
                    }
                }
            }

            if (allObjectsList == null)
                allObjectsList = lineObjects;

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
                    if (t < minObjSize && t > (0.5f * maxObjSizeHoly))
                        minObjSize = t;
                }

                // The percentage by which the smallest object falls below the largest. Objects at
                // most half the largest are ignored here.
                float decrease = ((float)maxObjSizeHoly - minObjSize) / maxObjSizeHoly * 100f;
                // fixedRatio is 1 up to 5%, 0 from 70%, and linear in between. For example, 40%
                // gives 1 - 35/65 ≈ 0.46. It scales the extension computed further down.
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
                // Kept at least 1 because it divides every across value in the fit and in
                // getValueAt.
                halfHeight = Math.max(1, maxY - baseY);
                Object[] formatArgs4 = new Object[] { centerX, baseY, halfWidth, halfHeight, index };

                List initialLineShift = lineShift;
                lineShift = new ArrayList();

                Iterator it2 = initialLineShift.iterator();
                while (it2.hasNext()) {
                    Pixel value = (Pixel)it2.next();
                    // Along positions are made relative to centerX. The across values stay
                    // absolute, and the fit subtracts baseY.
                    lineShift.add(new Pixel(value.x - centerX, value.y));
                }

                List coefs = new ArrayList();
                for (int i = 0; i < lineShift.size(); i++) {
                    float k = Math.min((float)((ImageObject)allObjectsList.get(i)).getHeight(), (float)((ImageObject)allObjectsList.get(i)).getWidth()) /
                      Math.max(((ImageObject)allObjectsList.get(i)).getHeight(), ((ImageObject)allObjectsList.get(i)).getWidth());
                    // Weight = (size along * k / maxObjSize)², where k is the object's aspect
                    // ratio. For example, width 20, height 10 and maxObjSize 20 give k 0.5 and
                    // weight 0.25.
                    coefs.add(Math.pow((isHorizontal ? ((ImageObject)allObjectsList.get(i)).getWidth() : ((ImageObject)allObjectsList.get(i)).getHeight()) * k / maxObjSize, 2.0));

                    if ((Double)coefs.get(i) <= 0.00000000001) {
                        Object[] formatArgs6 = new Object[] { Math.min((float)((ImageObject)allObjectsList.get(i)).getHeight(), (float)((ImageObject)allObjectsList.get(i)).getWidth()),
                          Math.max(((ImageObject)allObjectsList.get(i)).getHeight(), ((ImageObject)allObjectsList.get(i)).getWidth()), maxObjSize };
                    }

                    if ((int)liner.get(i) != 0) {
                        // Neighbour-line objects are weighted down by (|offset| + 1)². For
                        // example, offset 2 divides the weight by 9.
                        coefs.set(i, (double)coefs.get(i) / Math.pow((Math.abs((int)liner.get(i)) + 1.0), 2.0));
                    }
                    coefs.set(i, (double)coefs.get(i) * (1.0 / 3.0 + (2.0 / 3.0) * Math.pow(((double)((Pixel)lineShift.get(i)).x - centerX) / halfWidth, 2.0)));
                }

                int maxLineShift;
                if (lattice.lineBuildMode != Lattice$LineBuildMode.standard) {
                    int shiftedCount = 0;
                    Iterator it3 = liner.iterator();
                    while (it3.hasNext()) {
                        if ((int)it3.next() != 0)
                            shiftedCount += 1;
                    }
                    // This holds the count of neighbour-line objects, not the largest offset. At
                    // line 344, more than one selects the grouped fit.
                    maxLineShift = shiftedCount;
                }
                else
                    maxLineShift = 0;

                SparseIntArray lineShiftSizes = new SparseIntArray();
                SparseIntArray lineShiftSizes2 = new SparseIntArray();
                for (int i = 0; i < liner.size(); i++) {
                    Integer lineK = (int)liner.get(i);

                    // SparseIntArray.get returns 0 for a missing key, so 0 stands for an unset
                    // maximum and counts start at 0.
                    if (lineShiftSizes.get(lineK) == 0) {
                        lineShiftSizes.put(lineK, (int)objDist.get(i));
                    }
                    else {
                        if ((int)objDist.get(i) > lineShiftSizes.get(lineK))
                            lineShiftSizes.put(lineK, (int)objDist.get(i));
                    }

                    lineShiftSizes2.put(lineK, lineShiftSizes2.get(lineK) + 1);
                }

                SparseIntArray lineShiftSizesSame = new SparseIntArray();
                for (int i = 0; i < liner.size(); i++) {
                    Integer lineK = (int)liner.get(i);
                    if (0.5f * lineShiftSizes.get(lineK) >= (int)objDist.get(i))
                        lineShiftSizesSame.put(lineK, lineShiftSizesSame.get(lineK) + 1);
                }

                // objects at most half the size of the largest one on their line are taken out of the fit
                List sameLines = null;
                // A line offset is pruned only when more than a tenth of its objects are small.
                // For example, 2 small of 15 gives 20 > 15. Small means at most half the largest
                // objDist on that line.
                for (int i = 0; i < lineShiftSizesSame.size(); i++) {
                    int t = lineShiftSizesSame.keyAt(i);
                    if (lineShiftSizesSame.get(t) * 10 > lineShiftSizes2.get(t)) {
                        List otherLine2 = lineShiftSizesSame.get(t) > 1 ? new ArrayList() : null;

                        // Walks backwards so remove(j) never shifts an index still to be visited.
                        // lineShift, liner, objDist and coefs must be removed together to stay
                        // index-aligned. Removed points are kept only when the line had more than
                        // one small object. They are stored back in image coordinates, with
                        // centerX re-added and the axes swapped back for vertical curves.
                        for (int j = lineShift.size() - 1; j >= 0; j--) {
                            // Integer division, so the largest object on the line must be at least
                            // twice this one. For example, 50 / 24 = 2 passes and 50 / 26 = 1 does
                            // not.
                            if ((int)(lineShiftSizes.get(t) / (int)objDist.get(j)) >= 2) {
                                if ((int)liner.get(j) == t) {
                                    if (otherLine2 != null) {
                                        Pixel shifted = (Pixel)lineShift.get(j);
                                        Pixel restored = new Pixel(shifted.x + centerX, shifted.y);
                                        if (!isHorizontal)
                                            restored = new Pixel(restored.y, restored.x);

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
                // When nothing was pruned, the lattice's own list is used. When something was, the
                // lattice's lines are appended to a new list, and the lattice list is not
                // modified.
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

                // Gives up when at most one point remains and the extra groups add at most one
                // point beyond one per group. extent 0 then makes getValueAt return null.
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

                // parabPower is the number of coefficients: 2 is a straight line, 3 a quadratic
                // and 4 a cubic.
                int parabPower;
                if (shiftedLines.size() <= 3)
                    parabPower = 2;
                else {
                    if (shiftedLines.size() <= 10)
                        parabPower = 3;
                    else
                        parabPower = 4;
                }

                if (lattice.lineBuildMode == Lattice$LineBuildMode.useNeighboursStraight) {
                    parabPower = 2;
                }

                if (lineShift.size() <= 3)
                    parabPower = 2;
                else
                    if (lineShift.size() <= 10)
                        if (parabPower > 3)
                            parabPower = 3;

                if (parabPower >= 3) {
                    // Counts how many object widths the span covers. For example, a span of 500
                    // with size.x 60 gives 8, so the degree becomes 3.
                    int spanCount = (maxX - minX) / size.x;
                    if (spanCount <= 3)
                        parabPower = 2;
                    else
                        if (spanCount <= 10)
                            parabPower = 3;
                }

                Matrix2 fitResult = maxLineShift <= 1 && sameLines == null ?
                  fitPolynomial(lineShift, coefs2, parabPower) :
                  fitWithGroups(lineShift, coefs2, parabPower, liner, sameLines);

                // Terms above the fitted degree are set to 0, so getValueAt can always evaluate a
                // cubic.
                coefficients = new Matrix2(1, 4);
                for (int i = 0; i < 4; i++) {
                    if (i < parabPower) {
                        coefficients.set(0, i, fitResult.get(i, 0));
                    }
                    else {
                        coefficients.set(0, i, 0.0);
                    }
                }

                int sX = size.y * 2;
                // base grows with the span toward 2 * size.y and is reduced by fixedRatio and by
                // the quadratic and cubic terms. For example, a span of 300 with size.y 50, ratio
                // 1 and no curvature gives (1 - e⁻²) * 100 ≈ 86.
                int base = (int)Math.round((1.0 - Math.exp((maxX - minX) * (-1.0f / size.y / 3.0f))) * sX * fixedRatio *
                  Math.exp((float)(halfHeight * -3) / halfWidth * (Math.abs(3.0 * coefficients.get(0, 3)) +
                  Math.abs(2.0 * coefficients.get(0, 2)))));
                // With the numbers above, fadeStart = 150 + 86 = 236 and extent = 322.
                fadeStart = (maxX - minX) / 2 + base;
                extent = base + fadeStart;

                if (lattice.lineBuildMode == Lattice$LineBuildMode.useNeighboursStraight) {
                    this.extent = Math.max(centerX, dimSize - centerX);
                }

                // Must follow the extent setting, because updateSizes calls getValueAt. It must
                // also precede curveYmax and curveYmin, which add upSize and downSize.
                updateSizes(lineObjects);

                int obj = extent == 0 ? -100 : getValueAt(centerX - (int)Math.floor(extent) + 1).index;
                int obj2 = extent == 0 ? -100 : getValueAt(centerX + (int)Math.floor(extent) - 1).index;
                curveYmax = Math.max(obj, obj2) + upSize;
                curveYmin = Math.min(obj, obj2) - downSize;

                // reject curves whose slope or curvature exceeds the allowed limit
                try {
                    // Coefficients are in normalized units, so multiplying by halfHeight/halfWidth
                    // turns them back into pixel slope terms. Every check below uses the same
                    // limit. A NaN slope or curvature is rejected too. Any failure lands in the
                    // catch below.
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

                    // With the derivative of c1 t + c2 t² + c3 t³ being c1 + 2c2 t + 3c3 t², this
                    // and the next check bound the slope at the ends t = 1 and t = -1.
                    if (Math.abs(slope + curvature2 + curvature3) > 0.5799999833106995)
                        throw new Exception(String.format("\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d\u0438\u0435 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 \u043a\u0440\u0438\u0432\u0438\u0437\u043d\u044b (1+2+3): %.8f \u043f\u0440\u0438 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 %.8f",
                          Double.valueOf(slope + curvature2 + curvature3), Double.valueOf(0.5799999833106995)));

                    if (Math.abs(slope - curvature2 + curvature3) > 0.5799999833106995)
                        throw new Exception(String.format("\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d\u0438\u0435 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 \u043a\u0440\u0438\u0432\u0438\u0437\u043d\u044b (1-2+3): %.8f \u043f\u0440\u0438 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 %.8f",
                          Double.valueOf(slope - curvature2 + curvature3), Double.valueOf(0.5799999833106995)));
                }
                catch (Exception ex) {
                    // Without tolerateCurvature the exception leaves the constructor unchecked
                    // through sneakyThrow. With it, the coefficients are kept but extent 0 makes
                    // getValueAt return null everywhere. curveYmax and curveYmin were already
                    // computed above.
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
         * Weighted least squares on normalized coordinates: t = x/halfWidth and (y -
         * baseY)/halfHeight, with columns t⁰ to t^(degree-1). The result is a degree × 1 matrix.
         */
        private Matrix2 fitPolynomial(List data, double[] weights, int degree) {
            Matrix2 x = new Matrix2(data.size(), degree);

            for (int i = 0; i < data.size(); i++) {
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
         * Fits one shared polynomial shape. When any neighbour offset is nonzero, one extra column
         * holds the line offset scaled by the largest |offset|. Each kept extra group gets its own
         * indicator column, so it fits a separate constant shift. The result has more rows than
         * degree; the caller keeps only the first degree rows.
         */
        private Matrix2 fitWithGroups(List data, double[] weights, int degree, List groups, List initialLineShift) {
            try
            {
            short mid;
            if (isHorizontal)
                mid = lattice.getMeanImageDist().y;
            else
                mid = lattice.getMeanImageDist().x;
            // Falls back to the other axis of the mean image distance. When both are 0, the
            // exception is rethrown unchecked by the catch at the end.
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
                    // Moves each neighbour point back by its offset times mid to estimate where
                    // the fitted line sits. For example, y 400 at offset 1 with mid 50 counts as
                    // 350.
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
                        // Group points are in image coordinates, so the across coordinate of a
                        // vertical curve is x.
                        sumAdditionalGroupLine += isHorizontal ? ((Pixel)group.get(k)).y : ((Pixel)group.get(k)).x;
                        count2Group++;
                    }
                    int meanAdditionalGroupLine = sumAdditionalGroupLine / count2Group;

                    int shifD = Math.abs(meanAdditionalGroupLine - lineCenterDim);

                    // Groups more than 5 line spacings away from the line are left out of the fit.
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

                        // The distance in line spacings, at least 1, sets the group weight at line
                        // 559 to 1/(n+1). For example, shifD 120 with mid 50 gives 2, so the
                        // weight is 1/3.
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

            int parabPower2 = degree + (maxLineShift > 0 ? 1 : 0);

            int lineShiftSize = lineShift != null ? lineShift.size() : 0;
            Matrix2 x = new Matrix2(data.size() + totalPoints, parabPower2 + lineShiftSize);

            for (int i = 0; i < data.size(); i++) {
                double t = (double)((Pixel)data.get(i)).x / halfWidth;
                for (int j = 0; j < degree; j++)
                    x.set(i, j, Math.pow(t, j));

                // Scales the offset into [-1, 1]. For example, offset -2 with a largest |offset|
                // of 3 gives -0.667.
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
                        // Group points are absolute, so centerX is subtracted here. The data
                        // points were already centred by the caller.
                        double t = ((double)pixel.x - centerX) / halfWidth;
                        for (int r = 0; r < degree; r++)
                            x.set(row, r, Math.pow(t, r));

                        x.set(row, (maxLineShift > 0 ? 1 : 0) + degree + j, 1.0);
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
         * Widens upSize and downSize to the largest reach of any line object above and below the
         * curve at its centre. The fields start at 0 in the main constructor. With no objects,
         * both start at a quarter of the lattice's largest object size. Objects outside the
         * curve's range are skipped.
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
                Lattice$CurveVal value = getValueAt(center);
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
         * Returns null when there is no curve (extent 0) or x is more than extent + 1 from
         * centerX. The weight is 1 within fadeStart and falls linearly to 0 at extent. For
         * example, fadeStart 200, extent 300 and a distance of 250 give 0.5. Between extent and
         * extent + 1 it is clamped to 0.
         */
        public final Lattice$CurveVal getValueAt( int x) {
            int dist = Math.abs(x - centerX);
            Lattice$CurveVal result;
            if (extent != 0f && !(dist > (extent + 1))) {
                double t = (double)(x - centerX) / halfWidth;
                double lowOrder = coefficients.get(0, 0) + coefficients.get(0, 1) * t + coefficients.get(0, 2) * t * t;
                int y = (int)Math.round((t * (coefficients.get(0, 3) * t * t) + lowOrder) * halfHeight) + baseY;
                float weight = Math.max(0f, dist <= fadeStart ? 1f : 1f - (dist - fadeStart) / (extent - fadeStart));
                result = new Lattice$CurveVal(y, weight);
            }
            else
                result = null;

            return result;
        }

        /**
         * Returns the weight times the fraction of the object's across size inside the band [curve
         * - downSize, curve + upSize]. For example, an object spanning 100..140 with a height of
         * 40, curve 120, and up and down 10 overlaps 110..130, so the result is 20/40 = 0.5 at
         * weight 1.
         */
        public final float isObjectOnCurve( ImageObject obj) {
            int along = isHorizontal ? obj.getCenterPointX() : obj.getCenterPointY();
            int across = isHorizontal ? obj.getCenterPointY() : obj.getCenterPointX();
            Lattice$CurveVal curveValue = getValueAt(along);
            if (curveValue == null || curveValue.value == 0f)
                return 0f;

            // A quick rejection for objects that lie wholly outside the band spanned by the whole
            // curve.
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
                // left is the nearest line object at or before the position, and right is the
                // nearest one strictly after it. The divisor of the interpolation below is
                // therefore never 0.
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
                // Interpolates between the centres of left and right with integer arithmetic, so
                // the division truncates. The object is rejected when it lies below that line
                // minus upSize or above it plus downSize.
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

            int overlap = Math.min(isHorizontal ? obj.maxY : obj.maxX, curveValue.index + upSize) -
              Math.max(isHorizontal ? obj.minY : obj.minX, curveValue.index - downSize);
            if (overlap <= 0) {
                return 0f;
            }
            else {
                float result = curveValue.value * overlap / (isHorizontal ? obj.getHeight() : obj.getWidth());
                return result;
            }
        }

        /**
         * Makes the same checks and returns the same value as isObjectOnCurve. Keep the two in
         * step when changing either.
         */
        public final float isObjectOnCurveDebug( ImageObject obj) {
            int along = isHorizontal ? obj.getCenterPointX() : obj.getCenterPointY();
            int across = isHorizontal ? obj.getCenterPointY() : obj.getCenterPointX();
            Lattice$CurveVal curveValue = getValueAt(along);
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
                float result = curveValue.value * overlap / (isHorizontal ? obj.getHeight() : obj.getWidth());
                return result;
            }
        }

        // rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }
