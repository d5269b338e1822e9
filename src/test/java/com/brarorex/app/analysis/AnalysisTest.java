package com.brarorex.app.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarorex.app.R;
import com.brarorex.app.analysis.AnalyticDataProvider.CategoryPieDataParameters;
import com.brarorex.app.analysis.AnalyticDataProvider.PeriodParameters;
import com.brarorex.app.db.category.CategoryContentValues;
import com.brarorex.app.db.category.CategorySelection;
import com.brarorex.app.db.commodity.CommodityContentValues;
import com.brarorex.app.db.commodity.CommoditySelection;
import com.brarorex.app.db.currencyrate.CurrencyRateContentValues;
import com.brarorex.app.db.currencyrate.CurrencyRateSelection;
import com.brarorex.app.db.receipt.ReceiptContentValues;
import com.brarorex.app.db.receipt.ReceiptSelection;
import com.brarorex.app.db.receiptitem.ReceiptItemContentValues;
import com.brarorex.app.db.receiptitem.ReceiptItemSelection;
import com.brarorex.math.Category;
import com.brarorex.math.Commodity;
import com.brarorex.math.Currency;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    static final long JAN_15 = 1705276800000L, FEB_10 = 1707523200000L, DAY = 86400000L;
    final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    long food, milk, home, rub;
    FragmentActivity host;

    @Before
    public void twoMonthsOfReceipts() {
        clear();
        food = category("Еда", null);
        milk = category("Молочное", food);
        home = category("Дом", null);
        rub = Currency.getMainCurrency().rowId;
        receipt(JAN_15, rub, "Хлеб", 100f, food, "Молоко 3.2%", 50f, milk, "Мыло", 70f, home);
        receipt(FEB_10, rub, "Молоко 3.2%", 60f, milk, "Мыло", 30f, home);
        RuntimeEnvironment.getApplication().getSharedPreferences("preference_internal", 0).edit()
                .putInt("pref_key_pie_period", PeriodParameters.PERIOD_ALL_TIME).commit();
    }

    void clear() {
        new ReceiptItemSelection().delete(cr);
        new ReceiptSelection().delete(cr);
        new CategorySelection().delete(cr);
        new CommoditySelection().delete(cr);
        new CurrencyRateSelection().delete(cr);
        Category.reload();
        Commodity.reload();
    }

    long category(String name, Long parent) {
        long id = ContentUris.parseId(new CategoryContentValues().putCategoryName(name).putCategoryParent(parent).insert(cr));
        Category.reload();
        return id;
    }

    /** Items as name, cost (also the price), category. */
    void receipt(long date, long currency, Object... items) {
        long id = ContentUris.parseId(new ReceiptContentValues().putSeller("ЛАВКА").putReceiptDate(new Date(date))
                .putReceiptCurrency(currency).putLocked(false).insert(cr));
        for (int i = 0; i < items.length; i += 3)
            new ReceiptItemContentValues().putReceiptId(id).putItemName((String) items[i]).putItemCost((Float) items[i + 1])
                    .putItemPrice((Float) items[i + 1]).putItemAmount(1f).putItemPos(i).putCategory((Long) items[i + 2]).insert(cr);
    }

    <V extends android.view.View> V show(Fragment f, int id) {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return (V) f.getView().findViewById(id);
    }

    static float val(List<? extends Entry> entries, int i) {
        return entries.get(i).getVal();
    }

    @Test
    public void stackedBarsSumEachMonth() {
        BarChart chart = show(new CategoryStackedTimeChartFragment(), R.id.stacked_chart);
        BarData data = chart.getData();
        int last = data.getXVals().size() - 1;
        assertEquals(90f, val(data.getDataSets().get(0).getYVals(), last), 0.01f);
        assertEquals(220f, val(data.getDataSets().get(0).getYVals(), last - 1), 0.01f);
    }

    @Test
    public void priceMonitoringListsPricesByDate() {
        new CommodityContentValues().putCommodity("Молоко").putCategory(milk).insert(cr);
        PriceMonitoringActivity a = Robolectric.buildActivity(PriceMonitoringActivity.class).setup().get();
        a.onNavigationItemSelected(0, 0);
        LineChart chart = (LineChart) a.findViewById(R.id.chart);
        assertEquals(Arrays.asList("15.01", "10.02"), chart.getData().getXVals());
        assertEquals(60f, val(chart.getData().getDataSets().get(0).getYVals(), 1), 0.01f);
    }

    @Test
    public void categoryStructureReportSortsCategoriesByCost() {
        CommonReportsActivity a = Robolectric.buildActivity(CommonReportsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter tree = ((ListView) a.findViewById(R.id.category_report_listview)).getAdapter();
        assertEquals(3, tree.getCount());
        View first = tree.getView(0, null, null);
        assertEquals("Молочное", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(String.format("%,.2f", 110f), ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void periodsFollowTheLatestReceiptOrToday() {
        CategoryPieDataParameters p = new CategoryPieDataParameters();
        p.setPeriod(PeriodParameters.PERIOD_PREVIOUS_MONTH);
        assertEquals(JAN_15 - 14 * DAY, p.getStartDate().getTime());
        assertEquals(JAN_15 + 17 * DAY - 1, p.getEndDate().getTime());
        // per day counts only the days since the first receipt: 15 to 31 January
        p.measure = CategoryPieDataParameters.MEASURE_PER_DAY;
        assertEquals(17f, p.calcAvgDivider(), 0f);
        p.setPeriod(PeriodParameters.PERIOD_LATEST_MONTH);
        assertEquals(FEB_10 + 20 * DAY - 1, p.getEndDate().getTime());

        clear();
        p = new CategoryPieDataParameters();
        assertTrue(p.getEndDate().getTime() > System.currentTimeMillis());
    }

    @Test
    public void otherCurrenciesConvertAtTheRateOfTheReceiptDate() {
        long usd = Currency.getCurrency("USD", false).rowId;
        receipt(FEB_10, usd, "Мыло", 10f, home);
        new CurrencyRateContentValues().putCurrencyValued(usd).putCurrencyMeasure(rub).putExchangeDate(new Date(FEB_10))
                .putExchangeRate(90.0).insert(cr);
        CategoryPieDataParameters p = new CategoryPieDataParameters();
        p.currencyId = rub;
        p.setPeriod(PeriodParameters.PERIOD_ALL_TIME);
        Pair<PieData, Boolean> pie = AnalyticDataProvider.getCategoryPieData(p);
        assertEquals(1000f, val(pie.first.getDataSets().get(0).getYVals(), 0), 0.01f);
        assertTrue(pie.second);

        receipt(JAN_15, Currency.getCurrency("EUR", false).rowId, "Мыло", 10f, home);
        assertFalse((Boolean) AnalyticDataProvider.getCategoryPieData(p).second);
    }
}
