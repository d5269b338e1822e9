/*
 * Drives the analysis screens under Robolectric against receipts laid down by the shared fixture.
 * The screens covered are the category pie chart, the expenditure list that a slice tap opens, the
 * list reached through a search intent, and the charts and reports built from an empty database.
 * Each test builds a fragment or activity and reads the chart data or the view text it shows, so
 * every expected sum depends on the fixture's receipts.
 */
package com.brarorex.app.analysis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brarorex.app.R;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class AnalysisScreensTest extends AnalysisFixture {
    /**
     * Reads the list screen's total line, which the tests compare with an amount formatted for the
     * default locale and followed by RUB.
     */
    String summary(ExpendituresListActivity a) {
        return ((TextView) a.findViewById(R.id.summaryText)).getText().toString();
    }

    @Test
    public void pieSharesOfParentsAndSliceOpensItsList() {
        PieChart pie = show(new CategoryPieChartFragment(), R.id.pie_chart);
        PieData data = pie.getData();
        // The slices are top-level categories, in the order the chart data holds them, with totals
        // of 210 and 100.
        assertEquals(Arrays.asList("Еда", "Дом"), data.getXVals());
        assertEquals(210f, val(data.getDataSets().get(0).getYVals(), 0), 0.01f);
        assertEquals(100f, val(data.getDataSets().get(0).getYVals(), 1), 0.01f);

        // right of the centre lies in the first slice, drawn clockwise from the top
        pie.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pie.getWidth() * 0.6f, pie.getHeight() / 2f, 0));
        // The tap is expected to make the host start the list activity, and the recorded intent is
        // replayed to build that list.
        Intent list = shadowOf(host).getNextStartedActivity();
        ExpendituresListActivity a = Robolectric.buildActivity(ExpendituresListActivity.class, list).setup().get();
        // The list inherits the slice's category, and its summary is that slice's 210, not the
        // total of all receipts.
        assertEquals(String.format("%,.2f RUB", 210f), summary(a));
        assertEquals("Еда", ((TextView) a.findViewById(R.id.listCategoryButton)).getText().toString());
    }

    @Test
    public void searchFindsReceiptByItemName() {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Хлеб");
        ExpendituresListActivity a = Robolectric.buildActivity(ExpendituresListActivity.class, search).setup().get();
        // Exactly one receipt group matches the query for bread, and the summary shows 100.
        assertEquals(1, ((ExpandableListView) a.findViewById(R.id.listView)).getExpandableListAdapter().getGroupCount());
        assertEquals(String.format("%,.2f RUB", 100f), summary(a));
    }

    @Test
    public void emptyDatabaseShowsEmptyCharts() {
        clear();
        PieChart pie = show(new CategoryPieChartFragment(), R.id.pie_chart);
        // With no rows the pie still gets one label, the no-data placeholder, rather than empty
        // data.
        assertEquals(Arrays.asList("Данные отсутствуют"), pie.getData().getXVals());
        // These two calls have no asserts, so the test passes as long as building the stacked
        // chart and the reports screen on an empty database throws nothing.
        show(new CategoryStackedTimeChartFragment(), R.id.stacked_chart);
        Robolectric.buildActivity(CommonReportsActivity.class).setup();
    }
}
