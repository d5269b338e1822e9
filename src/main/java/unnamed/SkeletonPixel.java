package unnamed;

/**
 * A pixel on the stack of the dark-component walk. flags holds per pixel 0 for a dark pixel not
 * yet reached, otherwise the bits of the directions already tried: -128 up, 64 up-right, 32 right,
 * 16 down-right, 8 down, 4 down-left, 2 left, 1 up-left (light pixels have all of them).
 * offsets[y] is the index of row y.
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
                flags[y * width + x] = pixels[y * width + x] == 0 ? 0 : (byte) -1;
        }
    }

    /**
     * Marks the pixel reached, with the given directions and those leading out of the image
     * already tried.
     */
    public SkeletonPixel(int column, int row, int width, int height, int tried) {
        this.column = column;
        this.row = (short) row;
        index = offsets[row] + column;
        if (row == 0)
            tried |= -128 | 64 | 1;
        if (row == height - 1)
            tried |= 16 | 8 | 4;
        if (column == 0)
            tried |= 4 | 2 | 1;
        if (column == width - 1)
            tried |= 64 | 32 | 16;
        flags[index] = (byte) tried;
    }

    public void addFlags(int bits) {
        flags[index] |= (byte) bits;
    }
}
