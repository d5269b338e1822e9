// Stand-in for MPAndroidChart 1.x: the data of a bar chart, one x label per bar.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {
    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
