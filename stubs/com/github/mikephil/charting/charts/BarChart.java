// Stand-in for MPAndroidChart 1.x: stacked bars, one per x label, each stack level in its own
// color, with an optional grey shadow to the top and the values of the stack or its total on it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean drawValuesForWholeStack = true, drawBarShadow = true;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawValuesForWholeStack(boolean draw) {
        drawValuesForWholeStack = draw;
    }

    public void setDrawBarShadow(boolean draw) {
        drawBarShadow = draw;
    }

    private RectF bar(int set, int xIndex, RectF r) {
        float slot = slot(r), width = slot * 0.7f / data.getDataSets().size();
        float left = r.left + slot * xIndex + slot * 0.15f + width * set;
        return new RectF(left, r.top, left + width, r.bottom);
    }

    /**
     * A tapped entry is drawn no differently here, because highlighted is never read. The library,
     * by default, shades the bar of the selected value.
     */
    @Override
    protected void drawData(Canvas canvas, RectF r) {
        paint.setStyle(Paint.Style.FILL);
        for (int k = 0; k < data.getDataSets().size(); k++) {
            BarDataSet set = data.getDataSets().get(k);
            for (BarEntry e : set.getYVals()) {
                RectF bar = bar(k, e.getXIndex(), r);
                if (drawBarShadow) {
                    paint.setColor(0xFFD7D7D7);
                    canvas.drawRect(bar, paint);
                }
                float base = 0;
                for (int j = 0; j < e.getVals().length; j++) {
                    float top = base + e.getVals()[j];
                    paint.setColor(set.getColor(j));
                    canvas.drawRect(bar.left, y(top, r), bar.right, y(base, r), paint);
                    if (drawYValues && drawValuesForWholeStack && e.getVals()[j] != 0)
                        canvas.drawText(format(e.getVals()[j]), bar.centerX(), (y(top, r) + y(base, r) + valuePaint.getTextSize()) / 2, valuePaint);
                    base = top;
                }
                if (drawYValues && !drawValuesForWholeStack)
                    canvas.drawText(format(e.getVal()), bar.centerX(), y(e.getVal(), r) - 2 * density, valuePaint);
            }
        }
    }

    @Override
    protected int[] entryAt(float x, float y, RectF r) {
        int xIndex = slotAt(x, r);
        for (int k = 0; k < data.getDataSets().size(); k++) {
            List<BarEntry> entries = data.getDataSets().get(k).getYVals();
            for (int i = 0; i < entries.size(); i++)
                if (entries.get(i).getXIndex() == xIndex && bar(k, xIndex, r).contains(x, y))
                    return new int[] { k, i };
        }
        return null;
    }

    @Override
    protected List<String> legendLabels() {
        String[] stack = data.getDataSets().isEmpty() ? new String[0] : data.getDataSets().get(0).getStackLabels();
        if (stack.length > 0)
            return Arrays.asList(stack);
        List<String> labels = new ArrayList<String>();
        for (BarDataSet set : data.getDataSets())
            labels.add(set.getLabel());
        return labels;
    }

    @Override
    protected int legendColor(int index) {
        return data.getDataSets().get(0).getStackLabels().length > 0 ? data.getDataSets().get(0).getColor(index) : data.getDataSets().get(index).getColor(0);
    }
}
