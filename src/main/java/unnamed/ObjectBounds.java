/*
 * A box with inclusive pixel edges, so a box running from x = 3 to x = 5 is 3 pixels wide.
 */
package unnamed;

/**
 * A box with inclusive edges.
 */
public final class ObjectBounds {
    public final int minX, maxX, minY, maxY;

    public ObjectBounds(int minX, int maxX, int minY, int maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    public int width() {
        return maxX - minX + 1;
    }

    public int height() {
        return maxY - minY + 1;
    }
}
