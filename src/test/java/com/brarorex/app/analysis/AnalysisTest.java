/*
 * Checks the figures the analysis code computes from the fixture's receipts: monthly stacked bars
 * and their calendar-month edges, the price line of a tracked commodity, the category report's
 * order, the start and end of report periods, and conversion of other currencies into roubles.
 * Most tests build a real fragment or activity and read its chart data or adapter. Two tests call
 * CategoryPieDataParameters and AnalyticDataProvider directly. Several tests add receipts first,
 * so the expected numbers trace back to those additions plus the fixture's data.
 */
package com.brarorex.app.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarorex.app.R;
import com.brarorex.app.analysis.AnalyticDataProvider.CategoryPieDataParameters;
import com.brarorex.app.analysis.AnalyticDataProvider.PeriodParameters;
import com.brarorex.app.db.commodity.CommodityContentValues;
import com.brarorex.app.db.currencyrate.CurrencyRateContentValues;
import com.brarorex.math.Currency;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.PieData;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Date;

public class AnalysisTest extends AnalysisFixture {
    @Test
    public void stackedBarsSumEachMonth() {
        BarChart chart = show(new CategoryStackedTimeChartFragment(), R.id.stacked_chart);
        BarData data = chart.getData();
        int last = data.getXVals().size() - 1;
        // The last bar is the latest month, at 90, and the one before it is 220.
        assertEquals(90f, val(data.getDataSets().get(0).getYVals(), last), 0.01f);
        assertEquals(220f, val(data.getDataSets().get(0).getYVals(), last - 1), 0.01f);
    }

    @Test
    public void monthlyBarsCoverWholeCalendarMonths() {
        // JAN_15 plus 16 days is the last day of January, so its 40 must stay in January's bar
        // even though it is near the month's end.
        receipt(JAN_15 + 16 * DAY, rub, "Мыло", 40f, home);  // 31 January
        // FEB_10 plus 19 days is 29 February, so plus 24 days is 5 March and this receipt opens a
        // new month.
        receipt(FEB_10 + 24 * DAY, rub, "Мыло", 10f, home);  // 5 March, after a 29-day February
        BarData data = this.<BarChart>show(new CategoryStackedTimeChartFragment(), R.id.stacked_chart).getData();
        int last = data.getXVals().size() - 1;
        // The March bar is now last, so February's 90 moves to last-1, and January's 220 plus the
        // 40 from 31 January gives 260 at last-2.
        assertEquals(90f, val(data.getDataSets().get(0).getYVals(), last - 1), 0.01f);
        assertEquals(260f, val(data.getDataSets().get(0).getYVals(), last - 2), 0.01f);
    }

    @Test
    public void priceMonitoringListsPricesByDate() {
        // Registering the commodity in its category gives the price screen a series to plot.
        new CommodityContentValues().putCommodity("Молоко").putCategory(milk).insert(cr);
        PriceMonitoringActivity a = Robolectric.buildActivity(PriceMonitoringActivity.class).setup().get();
        LineChart chart = (LineChart) a.findViewById(R.id.chart);
        // The labels are day.month of each receipt that holds the commodity, and point 1 is the 10
        // February price of 60.
        assertEquals(Arrays.asList("15.01", "10.02"), chart.getData().getXVals());
        assertEquals(60f, val(chart.getData().getDataSets().get(0).getYVals(), 1), 0.01f);
    }

    @Test
    public void categoryStructureReportSortsCategoriesByCost() {
        CommonReportsActivity a = Robolectric.buildActivity(CommonReportsActivity.class).setup().get();
        ListAdapter tree = ((ListView) a.findViewById(R.id.category_report_listview)).getAdapter();
        // The report has three rows, and the first is the costliest category, Молочное at 110,
        // formatted without a currency suffix.
        assertEquals(3, tree.getCount());
        View first = tree.getView(0, null, null);
        assertEquals("Молочное", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(String.format("%,.2f", 110f), ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void periodsFollowTheLatestReceiptOrToday() {
        CategoryPieDataParameters p = new CategoryPieDataParameters();
        p.setPeriod(PeriodParameters.PERIOD_PREVIOUS_MONTH);
        // The latest receipt falls in February, so the previous month runs from 1 January (15
        // minus 14 days) to one millisecond before 1 February (15 plus 17 days).
        assertEquals(JAN_15 - 14 * DAY, p.getStartDate().getTime());
        assertEquals(JAN_15 + 17 * DAY - 1, p.getEndDate().getTime());
        // per day counts only the days since the first receipt: 15 to 31 January
        p.measure = CategoryPieDataParameters.MEASURE_PER_DAY;
        assertEquals(17f, p.calcAvgDivider(), 0f);
        p.setPeriod(PeriodParameters.PERIOD_LATEST_MONTH);
        // The latest month is February of a leap year: 10 plus 20 days is 1 March, and one
        // millisecond less ends the period on 29 February.
        assertEquals(FEB_10 + 20 * DAY - 1, p.getEndDate().getTime());

        clear();
        p = new CategoryPieDataParameters();
        // With no receipts left, the period is placed around today, so its end lies after the
        // current time.
        assertTrue(p.getEndDate().getTime() > System.currentTimeMillis());
    }

    @Test
    public void otherCurrenciesConvertAtTheRateOfTheReceiptDate() {
        long usd = Currency.getCurrency("USD", false).rowId;
        receipt(FEB_10, usd, "Мыло", 10f, home);
        // The rate is 90 roubles per dollar on the receipt's own date, which is the rate the
        // conversion must pick.
        new CurrencyRateContentValues().putCurrencyValued(usd).putCurrencyMeasure(rub).putExchangeDate(new Date(FEB_10))
                .putExchangeRate(90.0).insert(cr);
        CategoryPieDataParameters p = new CategoryPieDataParameters();
        p.currencyId = rub;
        p.setPeriod(PeriodParameters.PERIOD_ALL_TIME);
        Pair<PieData, Boolean> pie = AnalyticDataProvider.getCategoryPieData(p);
        // Of the 1000 in the first slice, 900 is the 10 USD at 90 and the rest is the fixture's
        // roubles in that slice.
        assertEquals(1000f, val(pie.first.getDataSets().get(0).getYVals(), 0), 0.01f);
        // The flag is true here, where the only foreign receipt has a rate for its date.
        assertTrue(pie.second);

        receipt(JAN_15, Currency.getCurrency("EUR", false).rowId, "Мыло", 10f, home);
        // A EUR receipt with no stored rate turns the flag false.
        assertFalse((Boolean) AnalyticDataProvider.getCategoryPieData(p).second);
    }
}
