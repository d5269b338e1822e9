// Stand-in for android.support.v8.renderscript.Element: the cell kinds the app uses.
package android.support.v8.renderscript;

public class Element {
    /** True for one unsigned byte per cell, false for an int (I32, or an ARGB pixel). */
    final boolean bytes;

    Element(boolean bytes) {
        this.bytes = bytes;
    }

    public static Element U8(RenderScript rs) {
        return new Element(true);
    }

    public static Element I32(RenderScript rs) {
        return new Element(false);
    }
}
