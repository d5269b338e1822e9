package com.brarorex.app.analysis;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarorex.app.R;
import com.brarorex.app.db.DBHelper;
import com.brarorex.app.db.receipt.ReceiptColumns;
import com.brarorex.math.Category;
import com.github.mikephil.charting.data.LineData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Fragment with Time-Category area chart
 */
public class CategoryAreaTimeChartFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the system can re-create them.
     */
    public CategoryAreaTimeChartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        //initialize fragment
        View v = inflater.inflate(R.layout.fragment_category_area_time_chart, container, false);
        //Load chart data
        LineData lineData = buildLineData();
        //TODO use linedata
        return v;
    }

    /**
     * Collects per-category monthly cost sums for at most seven of the most recent months. Returns
     * null when the query yields no rows.
     */
    private LineData buildLineData() {
        DBHelper dbHelper = DBHelper.getInstance(getActivity());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
            String catSqlVal = String.format("sum(%s)", "item_cost");
            // receipt_date is in milliseconds, so dividing by 1000 gives the seconds 'unixepoch'
            // expects, and %% becomes a single % for strftime. Result columns are 0 year, 1
            // zero-padded month, 2 category, 3 cost sum, with the newest month first.
            String sqlCostPerCategoryPerMonth =
                    String.format("select strftime('%%Y', %1$s) as year, strftime('%%m', %1$s) as month, %2$s, %3$s " +
                                    "from %4$s r join %5$s i on r.%6$s=i.%7$s group by strftime('%%Y', %1$s), strftime('%%m', %1$s), %2$s " +
                                    "order by strftime('%%Y', %1$s) desc, strftime('%%m', %1$s) desc ",
                            "datetime(receipt_date/1000, 'unixepoch')", "category",
                            catSqlVal,
                            "receipt", "receipt_item", ReceiptColumns._ID, "receipt_id");

            //FIXME this is a stub code
            //this might be a bad idea to use a map with the purpose of specific data structure we use
            //TODO Optimization
            List<String> xVals = new ArrayList<>();
            List<String> categoryNames = new ArrayList<>();
            Map<String, Map<String, Float>> catVals = new HashMap<>();

            Cursor cursor = db.rawQuery(sqlCostPerCategoryPerMonth, null);
            try {
                //iterate through the data and populate outer structures
                while (cursor.moveToNext()) {
                    String period = String.format("%s-%s", cursor.getString(0), cursor.getString(1));

                    //add a period
                    int xind = xVals.indexOf(period);
                    if (xind == -1) {
                        // Rows come newest first, so inserting at index 0 keeps xVals oldest
                        // first. Once seven periods are held (size 7 > 6), the first row of an
                        // eighth month ends the loop.
                        if (xVals.size() > 6) {
                            break;
                        }
                        xVals.add(0, period);
                    }

                    //read a category name
                    int catIndex = cursor.getColumnIndex("category");

                    Category category = cursor.isNull(catIndex) ? null : Category.getCategoryById(
                            cursor.getLong(catIndex));
                    String categoryName = (category != null) ? category.name : null;
                    //If we dont have name here, we probably dont have category, so give one instead
                    if (categoryName == null) {
                        // All rows without a resolvable category share this one name, so they fall
                        // into a single series.
                        categoryName = "Без категории";
                    }
                    //add a category name
                    int catind = categoryNames.indexOf(categoryName);
                    if (catind == -1) {
                        categoryNames.add(categoryName);
                    }

                    //Add to category values
                    Map<String, Float> innerCatVal = catVals.get(categoryName);
                    if (innerCatVal == null) {
                        innerCatVal = new HashMap<>();
                        catVals.put(categoryName, innerCatVal);
                    }
                    //TODO Add proper value here
                    Float prevVal = innerCatVal.get(period);
                    innerCatVal.put(period, (prevVal == null ? 0f : prevVal) + cursor.getFloat(3));

                }
                //check if we have data
                if (catVals.isEmpty()) {
                    return null;
                }
                //Lexical sort
                Collections.sort(categoryNames);
                List<String> xVals2 = new ArrayList<>();

                //line data sets are not built yet
                return null;

            } finally {
                //close cursor
                cursor.close();
            }


    }
}
