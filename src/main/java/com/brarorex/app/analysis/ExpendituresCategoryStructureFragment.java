/*
 * Shows a pie chart of total item cost per category across all receipts, with the largest share
 * first and slice colors taken from the categories. Items without a category form their own grey
 * slice, and an empty result yields a single grey placeholder slice. When the pie data is built, a
 * list using CategoryTreeAdapter is attached below, and tapping a row toggles it in the adapter.
 */
package com.brarorex.app.analysis;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brarorex.app.R;
import com.brarorex.app.db.DBHelper;
import com.brarorex.app.db.receipt.ReceiptColumns;
import com.brarorex.math.Category;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Legend;

import java.util.ArrayList;

import org.sqlite.database.sqlite.SQLiteDatabase;

import unnamed.CategoryTreeAdapter;

public class ExpendituresCategoryStructureFragment extends Fragment {
    /**
     * Held in a field so the item-click listener can call toggle on it.
     */
    CategoryTreeAdapter adapter;

    public static ExpendituresCategoryStructureFragment newInstance() {
        return new ExpendituresCategoryStructureFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_category_pie, container, false);

        PieChart pieChart = (PieChart) root.findViewById(R.id.category_pie_chart);
        PieData pieData = buildPieData();

        if (pieData != null) {
            pieChart.setDrawLegend(false);
            pieChart.setData(pieData);
            pieChart.setDescription("");
            pieChart.setValueTextColor(0xff060B69);
            Legend legend = pieChart.getLegend();
            legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
            pieChart.prepare();


            ListView listView = (ListView) root.findViewById(R.id.category_report_listview);
            adapter = new CategoryTreeAdapter(this, getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Toggles the row by its list position.
                    adapter.toggle(position);
                }
            });
        }

        return root;
    }

    private PieData buildPieData() {
        DBHelper dbHelper = DBHelper.getInstance(getActivity());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The same text is used as the select expression and as the column name for the
            // lookup, because SQLite names an unaliased result column after its expression text,
            // e.g. "sum(item_cost)".
            String costSum = String.format("sum(%s)", "item_cost");

            // Joins each receipt with its items, sums cost per category and sorts by total
            // descending; items with a null category fall into one shared group.
            String query = "select  i.category, " +
                    costSum +
                    " from receipt as r " +
                    " join receipt_item as i " +
                    "on r." + ReceiptColumns._ID + "=i.receipt_id group by i.category order by " + costSum + " desc";

            Cursor cursor = db.rawQuery(query, null);

            try {
                ArrayList<Entry> pieDataEntries = new ArrayList<>();
                ArrayList<String> xLabels = new ArrayList<>();
                ArrayList<Integer> colors = new ArrayList<>();

                // On an empty result moveToFirst leaves the cursor after the last row, so the loop
                // is skipped and the placeholder below is used.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // The cursor position is the entry's x index, matching the label and color
                    // added at the same index in this pass.
                    pieDataEntries.add(new Entry(cursor.getFloat(cursor.getColumnIndex(costSum)), cursor.getPosition()));

                    Category category = null;
                    int catId = cursor.getColumnIndex("category");
                    // A null category column gives the "Без категории" label and the grey color.
                    if (!cursor.isNull(catId)) {
                        category = Category.getCategoryById(cursor.getLong(catId));
                    }

                    String catName = category != null ? category.name : null;
                    xLabels.add(catName != null ? catName : "Без категории");
                    colors.add(category != null ? category.getColor() : Category.greyColor);

                    cursor.moveToNext();
                }

                // With no rows a single slice of value 1 at index 0 keeps the chart from being
                // empty.
                if (pieDataEntries.isEmpty()) {
                    pieDataEntries.add(new Entry(1, 0));
                    xLabels.add("Данные отсутствуют");
                }

                PieDataSet pieDataSet = new PieDataSet(pieDataEntries, "Расходы по категориям");
                pieDataSet.setSliceSpace(3f);
                // In the placeholder case the color list is still empty, so this grey is the only
                // color.
                colors.add(Category.greyColor);
                pieDataSet.setColors(colors);

                return new PieData(xLabels, pieDataSet);
            } finally {
                // Closed in finally, so the cursor is released even if building the entries
                // throws.
                cursor.close();
            }
    }
}
