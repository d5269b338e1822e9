/*
 * Runs the ScriptC_bpFilter kernels through the plain-Java RenderScript stubs on a 30 by 9 byte
 * image. The image is paper at 200 with a one-pixel dark stroke and a wide dark area. calc writes
 * a background estimate shaped by a ball probe of radius 3, and calc2 then rescales the image
 * against that background into the image allocation itself.
 */
package com.brarorex.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

import java.util.Arrays;

import org.junit.Test;

import ru.brarorex.math.ScriptC_bpFilter;

public class BpFilterTest {
    @Test
    public void ballRemovesThinStrokeAndKeepsWideArea() {
        int w = 30, h = 9, r = 3, side = 2 * r + 1;
        RenderScript rs = RenderScript.create(null);
        Type type = new Type.Builder(rs, Element.U8(rs)).setX(w).setY(h).create();
        Allocation image = Allocation.createTyped(rs, type, Allocation.USAGE_SCRIPT);
        Allocation background = Allocation.createTyped(rs, type, Allocation.USAGE_SCRIPT);
        Arrays.fill(background.bytes, (byte) 255);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.bytes[y * w + x] = (byte) (x == 5 || x >= 15 ? 50 : 200);
        Allocation probe = Allocation.createSized(rs, Element.I32(rs), side * side, Allocation.USAGE_SCRIPT);
        for (int i = 0; i < side * side; i++) {
            int dx = i % side - r, dy = i / side - r;
            // Each probe cell inside the disc holds r minus the ball's height there, truncated,
            // and cells outside the disc hold 255. For dx=1, dy=2 the height is sqrt(9-1-4)=2,
            // which gives 1, while the centre gives 0 and the rim gives 3.
            probe.ints[i] = dx * dx + dy * dy > r * r ? 255 : r - (int) Math.sqrt(r * r - dx * dx - dy * dy);
        }
        ScriptC_bpFilter filter = new ScriptC_bpFilter(rs);
        filter.set_gWidth(w);
        filter.set_gHeight(h);
        filter.set_gBallProbeRadius(r);
        filter.bind_gBallProbe(probe);

        filter.forEach_calc(image, background);
        // The 7-wide probe cannot fit into a one-pixel stroke, so the background at x=5 stays near
        // the paper level instead of dropping to 50.
        assertTrue((background.bytes[4 * w + 5] & 255) >= 197);
        // The area at x=25 is wider than the probe, so the background follows it down to exactly
        // 50.
        assertEquals(50, background.bytes[4 * w + 25] & 255);

        filter.forEach_calc2(background, image);
        assertEquals(255, image.bytes[4 * w + 2] & 255);
        // calc2 gives pixel*255/background in integer arithmetic. With a background of 200 at x=5,
        // for example, 50*255/200 gives 63.
        assertEquals(50 * 255 / (background.bytes[4 * w + 5] & 255), image.bytes[4 * w + 5] & 255);
        // At x=25 the image equals its background, and 50*255/50 is 255, so the wide area turns
        // white like the paper.
        assertEquals(255, image.bytes[4 * w + 25] & 255);
    }
}
