// Stand-in for MPAndroidChart 1.x: told which entry a tap on the chart hit, or that it hit none.
package com.github.mikephil.charting.interfaces;

import com.github.mikephil.charting.data.Entry;

public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, int dataSetIndex);

    void onNothingSelected();
}
