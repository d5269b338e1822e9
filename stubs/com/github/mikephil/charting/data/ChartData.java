// Stand-in for MPAndroidChart 1.x: the x labels of a chart and its data sets.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    final List<String> xVals;
    final List<T> dataSets;

    /**
     * Nothing is checked here, unlike MPAndroidChart, which throws IllegalArgumentException when a
     * data set has more entries than there are x labels.
     */
    ChartData(List<String> xVals, List<T> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public float getYValueSum() {
        float sum = 0;
        for (T set : dataSets)
            for (Entry e : set.entries)
                sum += e.getVal();
        return sum;
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T set : dataSets)
            for (Entry e : set.entries)
                min = Math.min(min, e.getVal());
        return min == Float.MAX_VALUE ? 0 : min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T set : dataSets)
            for (Entry e : set.entries)
                max = Math.max(max, e.getVal());
        return max == -Float.MAX_VALUE ? 0 : max;
    }
}
