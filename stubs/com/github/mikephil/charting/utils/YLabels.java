// Stand-in for MPAndroidChart 1.x: how a bar or line chart draws its y labels: how many, formatted
// how, on the left of the plot (the only side the app asks for).
package com.github.mikephil.charting.utils;

public class YLabels {
    public enum YLabelPosition { LEFT }

    public YLabelPosition position = YLabelPosition.LEFT;
    public int labelCount = 6;
    public ValueFormatter formatter;

    public void setPosition(YLabelPosition position) {
        this.position = position;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    public void setFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }
}
