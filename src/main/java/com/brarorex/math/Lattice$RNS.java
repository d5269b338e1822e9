package com.brarorex.math;

import android.util.SparseArray;

import unnamed.Matrix2;


public class Lattice$RNS {

    Matrix2 coefficients;
    double centerX;
    double centerY;
    public SparseArray<Double> centers = new SparseArray();
    SparseArray<Double> lowerBounds = new SparseArray();
    SparseArray<Double> upperBounds = new SparseArray();

    Lattice$RNS(Matrix2 coffs, double centerX, double centerY) {
        coefficients = coffs;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    /**
     * Cubic polynomial in coordinates scaled to the center: centerX=500, x=750 gives xFact=0.5,
     * and x=0 gives -1. centerX and centerY must be nonzero, or the factors become infinite or
     * NaN.
     */
    public double calcZ(int x, int y) {
        double xFact = ((double) x - centerX) / centerX;
        double yFact = ((double) y - centerY) / centerY;
        double xFact2 = xFact * xFact;
        double yFact2 = yFact * yFact;

        // Column 0, rows 0..9, holds coefficients for x³, x²y, xy², y³, x², xy, y², x, y and the
        // constant, in that order.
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
     * All three arrays are keyed by n, so they share the same keys and index positions; calling
     * again with the same n replaces that entry.
     */
    final void putRange(int n, double centerZ, double lowerZ, double upperZ) {
        centers.put(Integer.valueOf(n), Double.valueOf(centerZ));
        lowerBounds.put(Integer.valueOf(n), Double.valueOf(lowerZ));
        upperBounds.put(Integer.valueOf(n), Double.valueOf(upperZ));
    }

    /**
     * Returns n when z lies inside exactly one stored range. If it lies in none, or in more than
     * one, the result is estimated from the nearest centers below and above z, counting one number
     * per unit of z.
     */
    public int calcRN(double z) {
        double lowerBound = 0.0D;
        Integer lowerBoundN = null;
        double upperBound = 0.0D;

        // Indexing the bounds arrays by i is valid only because putRange keeps them aligned with
        // centers.
        for (int i = 0; i < centers.size(); i++) {
            lowerBound = ((Double) lowerBounds.valueAt(i)).doubleValue();
            upperBound = ((Double) upperBounds.valueAt(i)).doubleValue();
            if (z >= lowerBound && z <= upperBound) {
                // ambiguous: z falls into more than one range
                if (lowerBoundN != null) {
                    lowerBoundN = null;
                    break;
                }
                lowerBoundN = Integer.valueOf(centers.keyAt(i));
            }
        }

        if (lowerBoundN != null) {
            return lowerBoundN.intValue();
        } else {
            Double interimLowerBound = null;
            Double interimUpperBound = null;
            int interimLowerBoundN = 0;
            int interimUpperBoundN = 0;

            for (int i = 0; i < centers.size(); i++) {
                double value = centers.valueAt(i).doubleValue();
                int number = centers.keyAt(i);
                // A center exactly equal to z counts as neither below nor above it.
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
                // With no ranges stored, z is simply rounded.
                return (int) Math.round(z);
            }
        }
    }
}
