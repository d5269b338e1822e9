// Stand-in for MPAndroidChart 1.x: the base of the chart views. It keeps the data and the look the
// app sets, draws the chart, its legend and description, and on a tap (ACTION_UP) tells the
// listener which entry is under the finger.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Legend;

import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T data;
    protected String description = "";
    protected boolean drawLegend = true, drawYValues = true;
    protected final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG), textPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Legend legend = new Legend();
    protected final float density;
    protected float offsetLeft, offsetTop, offsetRight, offsetBottom;
    /** {data set index, entry index} of the last tapped entry, or null. */
    protected int[] highlighted;
    private OnChartValueSelectedListener listener;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        offsetLeft = offsetTop = offsetRight = offsetBottom = 12 * density;
        valuePaint.setTextSize(9 * density);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10 * density);
        textPaint.setColor(Color.DKGRAY);
    }

    public void setData(T data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawLegend(boolean draw) {
        drawLegend = draw;
    }

    public void setDrawYValues(boolean draw) {
        drawYValues = draw;
    }

    public void setValueTextColor(int color) {
        valuePaint.setColor(color);
    }

    /** The size in dp. */
    public void setValueTextSize(float size) {
        valuePaint.setTextSize(size * density);
    }

    public void setValueTypeface(Typeface typeface) {
        valuePaint.setTypeface(typeface);
    }

    /** The space in pixels left free around the chart. */
    public void setOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    protected String format(float value) {
        return String.format("%.1f", value);
    }

    /** The area the chart itself is drawn in: the view less the offsets and the legend column. */
    protected RectF content() {
        RectF r = new RectF(offsetLeft, offsetTop, getWidth() - offsetRight, getHeight() - offsetBottom);
        if (drawLegend && data != null) {
            float w = 0;
            for (String label : legendLabels())
                w = Math.max(w, textPaint.measureText(label == null ? "" : label));
            r.right -= Math.min(w + 16 * density, r.width() * 0.4f);
        }
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        RectF r = content();
        drawChart(canvas, r);
        textPaint.setTextAlign(Paint.Align.LEFT);
        if (drawLegend) {
            List<String> labels = legendLabels();
            float y = r.top + textPaint.getTextSize();
            for (int i = 0; i < labels.size(); i++, y += textPaint.getTextSize() * 1.5f) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(legendColor(i));
                canvas.drawRect(r.right + 4 * density, y - 8 * density, r.right + 12 * density, y, paint);
                canvas.drawText(labels.get(i) == null ? "" : labels.get(i), r.right + 16 * density, y, textPaint);
            }
        }
        if (description != null && !description.isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - offsetRight, getHeight() - 4 * density, textPaint);
        }
    }

    /**
     * Only the lifting of a finger is handled here, so every touch that ends in ACTION_UP counts
     * as a tap, even one that ended a drag. The library's bar and line charts also pan and
     * pinch-zoom under the finger, which this stub never does.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && data != null) {
            highlighted = entryAt(event.getX(), event.getY(), content());
            invalidate();
            if (listener != null) {
                if (highlighted == null)
                    listener.onNothingSelected();
                else
                    listener.onValueSelected(data.getDataSets().get(highlighted[0]).getYVals().get(highlighted[1]), highlighted[0]);
            }
            performClick();
        }
        return true;
    }

    protected abstract void drawChart(Canvas canvas, RectF content);

    /** {data set index, entry index} of the entry drawn at (x, y), or null. */
    protected abstract int[] entryAt(float x, float y, RectF content);

    protected abstract List<String> legendLabels();

    protected abstract int legendColor(int index);
}
