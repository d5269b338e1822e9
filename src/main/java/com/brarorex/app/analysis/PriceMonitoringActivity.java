/*
 * Plots the price history of one commodity as a line chart, with the commodity picked from a
 * drop-down list in the action bar. onCreate fills the list with every commodity name; the action
 * bar then calls onNavigationItemSelected with the chosen position, and the name at that position
 * goes to fillChart. fillChart loads the stored items for that product and rebuilds the chart data
 * from scratch on each selection, with one point per item in load order.
 */
package com.brarorex.app.analysis;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;

import com.brarorex.app.R;
import com.brarorex.math.Commodity;
import com.brarorex.math.StoredItem;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class PriceMonitoringActivity extends ActionBarActivity implements ActionBar.OnNavigationListener {

    private LineChart chart;
    private ArrayAdapter navigationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_monitoring);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        List<String> commodities = new ArrayList<String>();
        // The names keep the order of getCommodities, and a navigation position maps to the name
        // at that index in the adapter.
        for (Commodity commodity : (List<Commodity>) Commodity.getCommodities()) {
            commodities.add(commodity.commodityName);
        }
        navigationAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, commodities);
        getSupportActionBar().setListNavigationCallbacks(navigationAdapter, this);
    }

    protected void fillChart(String productName, boolean isCommodityCange) {
        List<StoredItem> priceData = StoredItem.getItemsWithProduct(productName);
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<Entry> yVals = new ArrayList<Entry>();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM");
        // Labels show the day and month of each date in UTC, which can differ by one day from the
        // local calendar.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < priceData.size(); i++) {
            StoredItem item = priceData.get(i);
            xVals.add(sdf.format(item.date));
            // Unit price if known, otherwise the cost paid
            float value = 0f;
            // An item with neither a price nor a cost is plotted at 0.
            if (item.mItemPriceD1000 != null) {
                value = item.getPriceFloat();
            } else if (item.mItemCostD100 != null) {
                value = item.getCostToPayFloat();
            }
            // The x value is the item's index, not its date, so points are evenly spaced; three
            // items give x 0, 1 and 2 under their date labels, even when two share a day.
            yVals.add(new Entry(value, i));
        }
        LineDataSet dataSet = new LineDataSet(yVals, productName);
        dataSet.setLineWidth(1.5f);
        dataSet.setCircleSize(4f);
        LineData data = new LineData(xVals, dataSet);
        chart = (LineChart) findViewById(R.id.chart);
        // The y axis is not forced down to zero, so small price changes stay visible.
        chart.setStartAtZero(false);
        chart.setHighlightEnabled(true);
        chart.getXLabels().setSpaceBetweenLabels(2);
        chart.setData(data);
        chart.invalidate();
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        String commodityName = (String) navigationAdapter.getItem(itemPosition);
        fillChart(commodityName, true);
        return true;
    }
}
