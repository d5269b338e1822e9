// Stand-in for android.support.v8.renderscript.Allocation: the cells live in a Java array, bytes
// for U8 and ints for I32 and bitmaps (ARGB pixels), row by row. Kernels read and write the
// arrays directly.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    public static final int USAGE_SCRIPT = 1;
    private final Type type;
    /**
     * These public arrays have no counterpart in the real Allocation, whose cells live in the
     * RenderScript context and are reached only through copy methods.
     */
    public final byte[] bytes;
    public final int[] ints;

    private Allocation(Type type) {
        this.type = type;
        bytes = type.element.bytes ? new byte[type.x * type.y] : null;
        ints = type.element.bytes ? null : new int[type.x * type.y];
    }

    public Type getType() {
        return type;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        Allocation a = new Allocation(new Type(new Element(false), b.getWidth(), b.getHeight()));
        b.getPixels(a.ints, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return a;
    }

    public static Allocation createTyped(RenderScript rs, Type type, int usage) {
        return new Allocation(type);
    }

    public static Allocation createSized(RenderScript rs, Element e, int count, int usage) {
        return new Allocation(new Type(e, count, 1));
    }

    public void copyTo(byte[] d) {
        System.arraycopy(bytes, 0, d, 0, bytes.length);
    }

    public void copyTo(Bitmap b) {
        b.setPixels(ints, 0, type.x, 0, 0, type.x, type.y);
    }

    public void copy1DRangeFrom(int off, int count, int[] d) {
        System.arraycopy(d, 0, ints, off, count);
    }

    public void copy2DRangeFrom(int xoff, int yoff, int w, int h, byte[] d) {
        for (int row = 0; row < h; row++)
            System.arraycopy(d, row * w, bytes, (yoff + row) * type.x + xoff, w);
    }
}
