package ru.brarorex.math;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * Converts between ARGB bitmaps and one gray byte per pixel.
 */
public class ScriptC_grayScaleBmCodec {
    public ScriptC_grayScaleBmCodec(RenderScript rs) {
    }

    /**
     * Each pixel becomes its luminance, 0.299 R + 0.587 G + 0.114 B, rounded.
     */
    public void forEach_bmpToGrayScale(Allocation in, Allocation out) {
        for (int i = 0; i < in.ints.length; i++) {
            int c = in.ints[i];
            out.bytes[i] = (byte) ((299 * (c >> 16 & 255) + 587 * (c >> 8 & 255) + 114 * (c & 255) + 500) / 1000);
        }
    }

    /**
     * Each gray byte becomes an opaque pixel with R = G = B.
     */
    public void forEach_grayScaleToBmp(Allocation in, Allocation out) {
        for (int i = 0; i < in.bytes.length; i++)
            out.ints[i] = 0xff000000 | (in.bytes[i] & 255) * 0x010101;
    }
}
