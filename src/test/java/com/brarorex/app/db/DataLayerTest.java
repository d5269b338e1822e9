/*
 * Exercises the app's content provider through its ContentValues builders, Selection builders and
 * typed cursors, all reached through the application's ContentResolver. The tests insert a receipt
 * and its items and read them back. They compose a selection that mixes AND, OR, null tests and
 * parentheses, count the rows it matches, and check the currency table that is filled on the
 * database's first open. No test clears tables, so each test counts only on the rows it inserts
 * plus the seeded currencies.
 */
package com.brarorex.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.db.currency.CurrencyColumns;
import com.brarorex.app.db.currencyrate.CurrencyRateContentValues;
import com.brarorex.app.db.currencyrate.CurrencyRateCursor;
import com.brarorex.app.db.currencyrate.CurrencyRateSelection;
import com.brarorex.app.db.receipt.ReceiptContentValues;
import com.brarorex.app.db.receipt.ReceiptCursor;
import com.brarorex.app.db.receipt.ReceiptSelection;
import com.brarorex.app.db.receiptitem.ReceiptItemContentValues;
import com.brarorex.app.db.receiptitem.ReceiptItemCursor;
import com.brarorex.app.db.receiptitem.ReceiptItemSelection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * This field is read when Robolectric builds the test instance, so BraroRexApp.mContext must
     * already be set at that point.
     */
    private final ContentResolver cr = BraroRexApp.mContext.getContentResolver();

    @Test
    public void providerStoresReceiptWithItems() {
        // insert returns the new row's URI, and parseId takes its trailing id so the items can be
        // linked to it. 86,400,000 ms is one day after the epoch, and the date must read back
        // unchanged.
        long receiptId = ContentUris.parseId(new ReceiptContentValues().putSeller("ПЯТЁРОЧКА")
                .putReceiptDate(new Date(86_400_000L)).putLocked(false).insert(cr));
        new ReceiptItemContentValues().putReceiptId(receiptId).putItemName("Хлеб").putItemPrice(30f).putItemAmount(2f).putItemPos(0).insert(cr);
        new ReceiptItemContentValues().putReceiptId(receiptId).putItemName("Молоко").putItemPrice(80f).putItemAmount(1f).putItemPos(1).insert(cr);

        ReceiptCursor receipt = new ReceiptSelection().id(receiptId).query(cr);
        assertTrue(receipt.moveToFirst());
        assertEquals("ПЯТЁРОЧКА", receipt.getSeller());
        assertEquals(86_400_000L, receipt.getReceiptDate().getTime());
        receipt.close();
        // Ordering by item_pos puts Молоко, at position 1, last, which is what moveToLast then
        // checks.
        ReceiptItemCursor items = new ReceiptItemSelection().receiptId(receiptId).query(cr, null, "item_pos");
        assertEquals(2, items.getCount());
        items.moveToLast();
        assertEquals("Молоко", items.getItemName());
        items.close();
    }

    @Test
    public void selectionCombinesAndOrNullAndDate() {
        Date day = new Date(1_000_000L);
        new CurrencyRateContentValues().putCurrencyValued(1).putCurrencyMeasure(2).putExchangeDate(day).insert(cr);
        new CurrencyRateContentValues().putCurrencyValued(1).putCurrencyMeasure(2).putExchangeDate(day).putExchangeRate(90.5).putExchangeRateSource(3).insert(cr);
        new CurrencyRateContentValues().putCurrencyValued(1).putCurrencyMeasure(2).putExchangeDate(day).putExchangeRateSource(7).insert(cr);
        new CurrencyRateContentValues().putCurrencyValued(1).putCurrencyMeasure(2).putExchangeDate(new Date(5_000_000L)).insert(cr);

        // pending rates of that day whose source is unset or other than 7
        CurrencyRateCursor c = new CurrencyRateSelection().exchangeDate(day).and().exchangeRate((Double) null).and()
                .openParen().exchangeRateSource((Integer) null).or().exchangeRateSourceNot(7).closeParen()
                .query(cr, "COUNT(*)");
        c.moveToFirst();
        // Tracing the four rows: row one matches because its rate and source are both null. Row
        // two has a rate, and row three has source 7. Row four has another date. That leaves 1. In
        // SQL, NULL <> 7 is not true, so the explicit null test is what keeps row one.
        assertEquals(1, c.getInt(0));
        c.close();
        c = new CurrencyRateSelection().exchangeDateAfter(day).query(cr);
        // exchangeDateAfter is strict, so only the 5,000,000 ms row counts and the three rows
        // dated on the day itself do not.
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void firstOpenSeedsCurrencies() {
        // The provider's first database open is expected to fill the currency table, with RUB
        // present once and enabled.
        Cursor c = cr.query(CurrencyColumns.CONTENT_URI, null, "currency_code3=?", new String[] { "RUB" }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("enabled")));
        c.close();
        c = cr.query(CurrencyColumns.CONTENT_URI, null, null, null, null);
        // More than 150 rows shows that the whole currency list was seeded, not only the enabled
        // default.
        assertTrue(c.getCount() > 150);
        c.close();
    }
}
