// Stand-in for MPAndroidChart 1.x: where a chart draws its legend (the only place the app asks for: right of the chart).
package com.github.mikephil.charting.utils;

public class Legend {
    public enum LegendPosition { RIGHT_OF_CHART }

    private LegendPosition position = LegendPosition.RIGHT_OF_CHART;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public LegendPosition getPosition() {
        return position;
    }
}
