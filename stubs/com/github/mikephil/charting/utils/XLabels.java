// Stand-in for MPAndroidChart 1.x: how a bar or line chart draws its x labels: above or below the
// plot, centred on their slot or starting at it, every label or only as many as fit with the given
// space (in characters) between them.
package com.github.mikephil.charting.utils;

public class XLabels {
    public enum XLabelPosition { TOP, BOTTOM }

    public XLabelPosition position = XLabelPosition.BOTTOM;
    public boolean centerText, adjust = true;
    public int spaceBetweenLabels = 4;

    public void setPosition(XLabelPosition position) {
        this.position = position;
    }

    public void setCenterXLabelText(boolean center) {
        centerText = center;
    }

    public void setAdjustXLabels(boolean adjust) {
        this.adjust = adjust;
    }

    public void setSpaceBetweenLabels(int characters) {
        spaceBetweenLabels = characters;
    }
}
