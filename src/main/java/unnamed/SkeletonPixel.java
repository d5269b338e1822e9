package unnamed;

/**
 * A pixel on the stack of the dark-component walk. flags holds per pixel 0 for a dark pixel not
 * yet reached, otherwise the bits of the directions already tried (light pixels and the image's
 * outer frame have all bits, so the walk never leaves the image). offsets[y] is the index of row y.
 */
public final class SkeletonPixel {
    public static byte[] flags;
    public static int[] offsets;
    public final int column;
    public final short row;
    public final int index;

    public static void init(byte[] pixels, int width, int height) {
        flags = new byte[width * height];
        offsets = new int[height];
        for (int y = 0; y < height; y++) {
            offsets[y] = y * width;
            for (int x = 0; x < width; x++)
                flags[y * width + x] = pixels[y * width + x] == 0 && x > 0 && y > 0 && x < width - 1 && y < height - 1 ? 0 : (byte) -1;
        }
    }

    /**
     * Marks the pixel reached, with the given direction bits already tried.
     */
    public SkeletonPixel(int column, int row, int width, int height, int tried) {
        this.column = column;
        this.row = (short) row;
        index = offsets[row] + column;
        flags[index] = (byte) tried;
    }

    public void addFlags(int bits) {
        flags[index] |= (byte) bits;
    }
}
