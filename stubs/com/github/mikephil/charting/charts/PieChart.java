// Stand-in for MPAndroidChart 1.x: a pie of the first data set, slices clockwise from the top in
// the set's colors, labelled with the x values (and the values unless turned off), a translucent
// ring round a centre text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends Chart<PieData> {
    /** setPaint's key for the paint of the centre text. */
    public static final int PAINT_CENTER_TEXT = 14;

    private Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String centerText;
    private boolean drawCenterText = true;
    private float transparentCircleRadius = 55f;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setTextSize(12 * density);
    }

    public void setDrawCenterText(boolean draw) {
        drawCenterText = draw;
    }

    public void setCenterText(String text) {
        centerText = text;
        invalidate();
    }

    /** The size in dp. */
    public void setCenterTextSize(float size) {
        centerPaint.setTextSize(size * density);
    }

    /**
     * Every key but PAINT_CENTER_TEXT is ignored in this stub, while MPAndroidChart's setPaint
     * also replaces the paints named by its other keys, such as the value text.
     */
    public void setPaint(Paint paint, int which) {
        if (which == PAINT_CENTER_TEXT)
            centerPaint = paint;
    }

    /** The radius of the translucent ring in percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void prepare() {
        invalidate();
    }

    private PieDataSet set() {
        return data.getDataSets().get(0);
    }

    private float[] sweeps() {
        List<Entry> entries = set().getYVals();
        float[] sweeps = new float[entries.size()];
        float sum = data.getYValueSum();
        for (int i = 0; i < sweeps.length; i++)
            sweeps[i] = sum == 0 ? 0 : entries.get(i).getVal() / sum * 360f;
        return sweeps;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF r) {
        float radius = Math.min(r.width(), r.height()) / 2, cx = r.centerX(), cy = r.centerY();
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float[] sweeps = sweeps();
        float space = set().getSliceSpace(), angle = 270;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < sweeps.length; angle += sweeps[i++]) {
            paint.setColor(set().getColor(i));
            canvas.drawArc(oval, angle + space / 2, Math.max(0, sweeps[i] - space), true, paint);
        }
        paint.setColor(Color.WHITE);
        paint.setAlpha(100);
        canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100, paint);
        paint.setAlpha(255);
        float labelRadius = radius * (1 + transparentCircleRadius / 100) / 2;
        angle = 270;
        for (int i = 0; i < sweeps.length; angle += sweeps[i++]) {
            double mid = Math.toRadians(angle + sweeps[i] / 2);
            float x = cx + labelRadius * (float) Math.cos(mid), y = cy + labelRadius * (float) Math.sin(mid);
            if (i < data.getXVals().size())
                canvas.drawText(data.getXVals().get(i), x, y, valuePaint);
            if (drawYValues)
                canvas.drawText(format(set().getYVals().get(i).getVal()), x, y + valuePaint.getTextSize(), valuePaint);
        }
        if (drawCenterText && centerText != null) {
            String[] lines = centerText.split("\n");
            float y = cy - (lines.length - 2) * centerPaint.getTextSize() / 2;
            for (String line : lines) {
                canvas.drawText(line, cx, y, centerPaint);
                y += centerPaint.getTextSize();
            }
        }
    }

    @Override
    protected int[] entryAt(float x, float y, RectF r) {
        float dx = x - r.centerX(), dy = y - r.centerY();
        if (Math.hypot(dx, dy) > Math.min(r.width(), r.height()) / 2)
            return null;
        float angle = ((float) Math.toDegrees(Math.atan2(dy, dx)) - 270 + 720) % 360;
        float[] sweeps = sweeps();
        for (int i = 0; i < sweeps.length; angle -= sweeps[i++])
            if (angle < sweeps[i])
                return new int[] { 0, i };
        return null;
    }

    @Override
    protected List<String> legendLabels() {
        return data.getXVals() == null ? new ArrayList<String>() : data.getXVals();
    }

    @Override
    protected int legendColor(int index) {
        return set().getColor(index);
    }
}
