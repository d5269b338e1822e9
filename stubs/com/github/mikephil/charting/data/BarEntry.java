// Stand-in for MPAndroidChart 1.x: a stacked bar value; its value is the sum of the stack.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] vals;

    public BarEntry(float[] vals, int xIndex) {
        super(sum(vals), xIndex);
        this.vals = vals;
    }

    private static float sum(float[] vals) {
        float s = 0;
        for (float v : vals)
            s += v;
        return s;
    }

    public float[] getVals() {
        return vals;
    }
}
