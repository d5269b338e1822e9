/*
 * Abstract base for the analysis tests. Before each test it empties the receipt, item, category,
 * commodity and rate tables and reloads the Category and Commodity caches. It builds the
 * categories Еда (with child Молочное) and Дом, and inserts two receipts in the main currency, 26
 * days apart. It also sets the pie period to all time. Item costs add up to 220 for the first
 * receipt (100 + 50 + 70) and 90 for the second (60 + 30); by category that is 100 in food itself,
 * 110 in dairy and 100 in home. Subclasses put a fragment on screen with show and read chart
 * values with val.
 */
package com.brarorex.app.analysis;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brarorex.app.R;
import com.brarorex.app.analysis.AnalyticDataProvider.PeriodParameters;
import com.brarorex.app.db.category.CategoryContentValues;
import com.brarorex.app.db.category.CategorySelection;
import com.brarorex.app.db.commodity.CommoditySelection;
import com.brarorex.app.db.currencyrate.CurrencyRateSelection;
import com.brarorex.app.db.receipt.ReceiptContentValues;
import com.brarorex.app.db.receipt.ReceiptSelection;
import com.brarorex.app.db.receiptitem.ReceiptItemContentValues;
import com.brarorex.app.db.receiptitem.ReceiptItemSelection;
import com.brarorex.math.Category;
import com.brarorex.math.Commodity;
import com.brarorex.math.Currency;
import com.github.mikephil.charting.data.Entry;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public abstract class AnalysisFixture {
    /**
     * Epoch milliseconds; FEB_10 − JAN_15 is 2,246,400,000 ms, which is 26 days, and DAY is
     * 86,400,000 ms.
     */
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
        // The caches are reloaded after the deletions, so they no longer hold deleted rows.
        Category.reload();
        Commodity.reload();
    }

    long category(String name, Long parent) {
        // The new row id is parsed from the URI that insert returns; a null parent makes a
        // top-level category.
        long id = ContentUris.parseId(new CategoryContentValues().putCategoryName(name).putCategoryParent(parent).insert(cr));
        // Reloaded after each insert, so a child created next can find its parent.
        Category.reload();
        return id;
    }

    /** Items as name, cost (also the price), category. */
    void receipt(long date, long currency, Object... items) {
        // Each receipt has the same seller and is left unlocked.
        long id = ContentUris.parseId(new ReceiptContentValues().putSeller("ЛАВКА").putReceiptDate(new Date(date))
                .putReceiptCurrency(currency).putLocked(false).insert(cr));
        // Items come as triples, so i steps by 3 and the positions stored are 0, 3, 6 rather than
        // 0, 1, 2.
        for (int i = 0; i < items.length; i += 3)
            new ReceiptItemContentValues().putReceiptId(id).putItemName((String) items[i]).putItemCost((Float) items[i + 1])
                    .putItemPrice((Float) items[i + 1]).putItemAmount(1f).putItemPos(i).putCategory((Long) items[i + 2]).insert(cr);
    }

    <V extends android.view.View> V show(Fragment f, int id) {
        // Each call builds a new host activity and keeps it in host.
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its view exists on the lines below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast to the caller's type is unchecked; a wrong type fails only where the caller
        // uses the result.
        return (V) f.getView().findViewById(id);
    }

    static float val(List<? extends Entry> entries, int i) {
        return entries.get(i).getVal();
    }
}
