package ru.brarorex.math;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * Background of a gray image by a rolling ball, and the image flattened by it. The bound probe is
 * (2r+1)² heights of the ball's lower surface above its lowest point, 255 outside the ball.
 */
public class ScriptC_bpFilter {
    private int gWidth, gHeight, gBallProbeRadius;
    private int[] gBallProbe;

    public ScriptC_bpFilter(RenderScript rs) {
    }

    public void set_gWidth(int v) {
        gWidth = v;
    }

    public void set_gHeight(int v) {
        gHeight = v;
    }

    public void set_gBallProbeRadius(int v) {
        gBallProbeRadius = v;
    }

    public void bind_gBallProbe(Allocation probe) {
        gBallProbe = probe.ints;
    }

    /**
     * Rolls the ball over the brightness surface from above. At each cell it sinks until it
     * touches the image; every cell under it keeps the lowest ball surface seen there. out must
     * start at 255. Dark strokes narrower than the ball stay out of the result, which is the paper.
     */
    public void forEach_calc(Allocation in, Allocation out) {
        int r = gBallProbeRadius, side = 2 * r + 1;
        for (int y = 0; y < gHeight; y++)
            for (int x = 0; x < gWidth; x++) {
                int z = 0;
                for (int dy = -r; dy <= r; dy++)
                    for (int dx = -r; dx <= r; dx++)
                        if (x + dx >= 0 && x + dx < gWidth && y + dy >= 0 && y + dy < gHeight)
                            z = Math.max(z, (in.bytes[(y + dy) * gWidth + x + dx] & 255) - gBallProbe[(dy + r) * side + dx + r]);
                for (int dy = -r; dy <= r; dy++)
                    for (int dx = -r; dx <= r; dx++) {
                        int i = (y + dy) * gWidth + x + dx;
                        if (x + dx >= 0 && x + dx < gWidth && y + dy >= 0 && y + dy < gHeight && z + gBallProbe[(dy + r) * side + dx + r] < (out.bytes[i] & 255))
                            out.bytes[i] = (byte) (z + gBallProbe[(dy + r) * side + dx + r]);
                    }
            }
    }

    /**
     * out holds the gray image; each pixel is divided by its background from in, so the paper
     * comes out at 255 whatever the lighting: gray * 255 / background, at most 255.
     */
    public void forEach_calc2(Allocation in, Allocation out) {
        for (int i = 0; i < out.bytes.length; i++)
            out.bytes[i] = (byte) Math.min(255, (out.bytes[i] & 255) * 255 / Math.max(1, in.bytes[i] & 255));
    }
}
