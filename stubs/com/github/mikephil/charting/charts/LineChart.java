// Stand-in for MPAndroidChart 1.x: each data set as a line through its values with a circle on
// every point, one point per x label; a tapped point is marked by a vertical line.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float x(Entry e, RectF r) {
        return r.left + slot(r) * (e.getXIndex() + 0.5f);
    }

    @Override
    protected void drawData(Canvas canvas, RectF r) {
        for (LineDataSet set : data.getDataSets()) {
            Path path = new Path();
            for (Entry e : set.getYVals()) {
                if (path.isEmpty())
                    path.moveTo(x(e, r), y(e.getVal(), r));
                else
                    path.lineTo(x(e, r), y(e.getVal(), r));
            }
            paint.setColor(set.getColor(0));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (Entry e : set.getYVals()) {
                canvas.drawCircle(x(e, r), y(e.getVal(), r), set.getCircleSize() * density / 2, paint);
                if (drawYValues)
                    canvas.drawText(format(e.getVal()), x(e, r), y(e.getVal(), r) - set.getCircleSize() * density, valuePaint);
            }
        }
        if (highlightEnabled && highlighted != null) {
            float x = x(data.getDataSets().get(highlighted[0]).getYVals().get(highlighted[1]), r);
            paint.setColor(Color.DKGRAY);
            paint.setStrokeWidth(density);
            // Only a vertical line marks the tapped point in this stub, while MPAndroidChart's
            // LineChart draws both a vertical and a horizontal highlight line through it.
            canvas.drawLine(x, r.top, x, r.bottom, paint);
        }
    }

    @Override
    protected int[] entryAt(float x, float y, RectF r) {
        int xIndex = slotAt(x, r);
        int[] best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int k = 0; k < data.getDataSets().size(); k++) {
            List<Entry> entries = data.getDataSets().get(k).getYVals();
            for (int i = 0; i < entries.size(); i++)
                if (entries.get(i).getXIndex() == xIndex && Math.abs(y(entries.get(i).getVal(), r) - y) < bestDistance) {
                    bestDistance = Math.abs(y(entries.get(i).getVal(), r) - y);
                    best = new int[] { k, i };
                }
        }
        return best;
    }

    @Override
    protected List<String> legendLabels() {
        List<String> labels = new ArrayList<String>();
        for (LineDataSet set : data.getDataSets())
            labels.add(set.getLabel());
        return labels;
    }

    @Override
    protected int legendColor(int index) {
        return data.getDataSets().get(index).getColor(0);
    }
}
