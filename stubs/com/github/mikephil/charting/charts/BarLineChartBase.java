// Stand-in for MPAndroidChart 1.x: what bar and line charts share: one slot per x label, a y scale
// from zero (or from the smallest value) to the largest, y labels with grid lines on the left and x
// labels above or below the plot.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    protected final XLabels xLabels = new XLabels();
    protected final YLabels yLabels = new YLabels();
    /**
     * In this stub highlightEnabled is stored but none of these classes read it, so a tap is
     * looked up and reported whatever its value. In the library, false stops taps from
     * highlighting values.
     */
    protected boolean startAtZero = true, highlightEnabled = true;
    protected float yMin, yMax;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public XLabels getXLabels() {
        return xLabels;
    }

    public YLabels getYLabels() {
        return yLabels;
    }

    @Override
    protected String format(float value) {
        return yLabels.formatter != null ? yLabels.formatter.getFormattedValue(value) : super.format(value);
    }

    private void range() {
        yMax = data.getYMax();
        yMin = startAtZero ? Math.min(0, data.getYMin()) : data.getYMin();
        if (yMax <= yMin)
            yMax = yMin + 1;
    }

    @Override
    protected RectF content() {
        RectF r = super.content();
        if (data != null) {
            range();
            r.left += Math.max(textPaint.measureText(format(yMax)), textPaint.measureText(format(yMin))) + 4 * density;
            if (xLabels.position == XLabels.XLabelPosition.TOP)
                r.top += textPaint.getTextSize() * 1.5f;
            else
                r.bottom -= textPaint.getTextSize() * 1.5f;
        }
        return r;
    }

    protected float slot(RectF r) {
        return r.width() / Math.max(1, data.getXVals().size());
    }

    protected float y(float value, RectF r) {
        return r.bottom - (value - yMin) / (yMax - yMin) * r.height();
    }

    @Override
    protected void drawChart(Canvas canvas, RectF r) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.LTGRAY);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        int count = Math.max(2, yLabels.labelCount);
        for (int i = 0; i < count; i++) {
            float v = yMin + (yMax - yMin) * i / (count - 1), y = y(v, r);
            canvas.drawLine(r.left, y, r.right, y, paint);
            canvas.drawText(format(v), r.left - 4 * density, y + textPaint.getTextSize() / 3, textPaint);
        }
        float slot = slot(r), widest = 0;
        for (String label : data.getXVals())
            widest = Math.max(widest, textPaint.measureText(label));
        int step = xLabels.adjust ? Math.max(1, (int) Math.ceil((widest + xLabels.spaceBetweenLabels * textPaint.measureText("0")) / slot)) : 1;
        textPaint.setTextAlign(xLabels.centerText ? Paint.Align.CENTER : Paint.Align.LEFT);
        float y = xLabels.position == XLabels.XLabelPosition.TOP ? r.top - textPaint.getTextSize() / 2 : r.bottom + textPaint.getTextSize() * 1.2f;
        for (int i = 0; i < data.getXVals().size(); i += step)
            canvas.drawText(data.getXVals().get(i), r.left + slot * i + (xLabels.centerText ? slot / 2 : 0), y, textPaint);
        drawData(canvas, r);
    }

    protected abstract void drawData(Canvas canvas, RectF r);

    /** The x index of the slot under x, or -1. */
    protected int slotAt(float x, RectF r) {
        int i = (int) Math.floor((x - r.left) / slot(r));
        return x < r.left || i >= data.getXVals().size() ? -1 : i;
    }
}
