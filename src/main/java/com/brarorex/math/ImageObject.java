package com.brarorex.math;

import java.io.Serializable;

/**
 * ImageObject has four points on each edge Initially edges of all object are
 * THE MOST EXTREME PIXEL: Integer.MAX_VALUE, -1, Integer.MAX_VALUE, -1
 */

public class ImageObject implements Serializable {
    static final long serialVersionUID = 10112014;
    private boolean mIsLargeObject = false;

    /**
     * The box starts empty, with min above max, so the first mergeWithObject adopts the other
     * box's edges unchanged.
     */
    public int minX = Integer.MAX_VALUE;
    public int maxX = -1;
    public int minY = Integer.MAX_VALUE;
    public int maxY = -1;
    byte rotationCount = 0;

    public boolean isLargeObject() {
        return mIsLargeObject;
    }

    public void setLargeObject(boolean mIsLargeObject) {
        this.mIsLargeObject = mIsLargeObject;
    }

    /**
     * Integer midpoint rounded toward zero: minX 3 and maxX 6 give 4.
     */
    public final Pixel getCenterPoint() {
        return new Pixel((minX + maxX) / 2, (minY + maxY) / 2);
    }

    public final int getCenterPointY() {
        return (minY + maxY) / 2;
    }

    public final int getCenterPointX() {
        return (minX + maxX) / 2;
    }

    /**
     * Edges are inclusive, so minX 3 and maxX 6 give width 4.
     */
    public final int getWidth() {
        return maxX - minX + 1;
    }

    public final int getHeight() {
        return maxY - minY + 1;
    }

    // Rotates clockwise by image height
    public void rotate90CW(int imageHeight) {
        int oldMinX = minX;
        int oldMaxX = maxX;
        // imageHeight is the height before rotation, and row y becomes column
        // imageHeight - 1 - y. With imageHeight 10, minY 2 and maxY 4, the result is minX 5 and
        // maxX 7.
        minX = imageHeight - maxY - 1;
        maxX = imageHeight - minY - 1;
        minY = oldMinX;
        maxY = oldMaxX;

        rotationCount++;
        if (rotationCount > 1)
            try {
                throw new Exception("Поворот");
            } catch (Exception e) {

                e.printStackTrace();
            }
    }

    /**
     * Makes this box the union of both. Merging with an empty box changes nothing.
     */
    public void mergeWithObject(ImageObject object) {
        minX = Math.min(minX, object.minX);
        minY = Math.min(minY, object.minY);
        maxX = Math.max(maxX, object.maxX);
        maxY = Math.max(maxY, object.maxY);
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
}
