/*
 * Tests exchange-rate fetching end to end against a local DailyRatesServer that serves quotes from
 * a temporary text file. Setup runs in a fixed order: it clears rates and receipts, writes the
 * file, starts the server, stores its address in preferences, then reloads currencies. Saving a
 * receipt in a foreign currency leaves a pending rate row, and a fetch from the rates screen is
 * then expected to fill that row. The tests also cover a failed fetch, cross rates through
 * roubles, a quote missing from the file, new lowercase codes, and the timing of automatic
 * retries.
 */
package com.brarorex.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brarorex.app.CurrencyRatesActivity;
import com.brarorex.app.R;
import com.brarorex.app.ReceiptInfo;
import com.brarorex.app.Util;
import com.brarorex.app.db.currencyrate.CurrencyRateCursor;
import com.brarorex.app.db.currencyrate.CurrencyRateSelection;
import com.brarorex.app.db.receipt.ReceiptSelection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import ru.cbr.DailyRatesServer;

@RunWith(RobolectricTestRunner.class)
public class CurrencyRatesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Settings written here reach the fetch code only if this is the preference file the app
     * reads.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("preference", 0);
    private DailyRatesServer server;

    @Before
    public void start() throws Exception {
        // Both tables are emptied first so that rows left by an earlier test cannot count as
        // pending.
        new CurrencyRateSelection().delete(cr);
        new ReceiptSelection().delete(cr);
        File rates = tmp.newFile();
        // Each line holds a date, a code, a nominal and the roubles for that nominal with a
        // decimal comma, so JPY is quoted per 100 yen.
        Files.write(rates.toPath(), "14/03/2024 USD 1 91,8\n15/03/2024 USD 1 92,2557\n15/03/2024 JPY 100 61,7\n".getBytes());
        server = new DailyRatesServer(rates, 0);
        prefs.edit().putString("pref_key_cbr_address", server.address()).commit();
        // This reload runs after the tables are cleared and the address is set, so Currency starts
        // from this test's database and preferences.
        Currency.reload();
    }

    @After
    public void stop() { server.stop(); }

    private static void saveReceipt(String currency) {
        ReceiptInfo r = new ReceiptInfo();
        r.mCurrencyCode3 = currency;
        // The month is zero-based, so (2024, 2, 15) gives 15 March, the day the server quotes
        // 92.2557 for USD.
        r.setDate(Util.getCurLocalTZIndependentDate(2024, 2, 15));
        // Saving a receipt in a non-default currency is what creates the pending rate row that
        // rate() finds.
        r.saveToMainDB();
    }

    private CurrencyRateCursor rate(String valued) {
        CurrencyRateCursor c = new CurrencyRateSelection().currencyValued(Currency.getCurrency(valued, false).rowId).query(cr);
        assertTrue(c.moveToFirst());
        return c;
    }

    private static CurrencyRatesActivity fetch() throws InterruptedException {
        CurrencyRatesActivity a = Robolectric.setupActivity(CurrencyRatesActivity.class);
        shadowOf(a).clickMenuItem(R.id.action_fetch_exchange_rates);
        finishLoad();
        return a;
    }

    private static void finishLoad() throws InterruptedException {
        // The loop polls up to 1000 times, 5 ms apart, while the preferred source is still
        // loading, and idles the paused main looper each time so posted results run. The final
        // idle delivers what the last load posted.
        for (int i = 0; i < 1000 && ExchangeRateSource.getPreferableSource().isLoading(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usdReceiptGetsTheDaysRateFromTheRatesScreen() throws Exception {
        saveReceipt("USD");
        CurrencyRateCursor c = rate("USD");
        // A pending row has neither a rate nor a source, so both concatenate as null.
        assertEquals("null null", c.getExchangeRate() + " " + c.getExchangeRateSource());
        c.close();
        CurrencyRatesActivity a = fetch();
        c = rate("USD");
        // The row gets the 15 March quote and source 2.
        assertEquals("92.2557 2", c.getExchangeRate() + " " + c.getExchangeRateSource());
        c.close();
        ListView list = (ListView) a.findViewById(R.id.currency_rates_list);
        TextView text = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textExchRate);
        assertEquals("1 USD = 92.2557 RUB", text.getText().toString());
    }

    @Test
    public void failedFetchShowsTheMessageAndLeavesTheRatePending() throws Exception {
        saveReceipt("USD");
        server.stop();
        fetch();
        // With the server stopped the fetch fails, and the row keeps a null rate and source, so it
        // stays pending.
        assertEquals("Нет связи с сервером курсов", ShadowToast.getTextOfLatestToast());
        CurrencyRateCursor c = rate("USD");
        assertEquals("null null", c.getExchangeRate() + " " + c.getExchangeRateSource());
        c.close();
    }

    @Test
    public void otherPairsGoThroughRoublesAndAPairNotQuotedIsNoLongerPending() throws Exception {
        // With USD as the default, the JPY and EUR receipts need rates against USD, not roubles.
        prefs.edit().putString("pref_key_default_currency", "USD").commit();
        Currency.reload();
        saveReceipt("JPY");
        saveReceipt("EUR");
        fetch();
        CurrencyRateCursor c = rate("JPY");
        // 61.7 roubles per 100 yen is 0.617 per yen, and dividing by 92.2557 roubles per dollar
        // gives dollars per yen.
        assertEquals(0.617 / 92.2557, c.getExchangeRate(), 1e-12);
        c.close();
        c = rate("EUR");
        // EUR is absent from the file, so its rate stays null but the source is set to 2, and the
        // pair is no longer pending.
        assertEquals("null 2", c.getExchangeRate() + " " + c.getExchangeRateSource());
        c.close();
    }

    @Test
    public void newCurrencyGivenInLowerCaseIsAddedOnce() {
        long id = Currency.getCurrency("xbt", true).rowId;
        // A second add and a lookup after reload without adding both return the same row id, so
        // the lowercase code was stored once.
        assertEquals(id, Currency.getCurrency("xbt", true).rowId);
        Currency.reload();
        assertEquals(id, Currency.getCurrency("xbt", false).rowId);
    }

    @Test
    public void autoLoadRetriesAtMomentsCountedFromTheLoad() throws Exception {
        // Auto-load is on for any network, and the server is stopped, so every load fails.
        prefs.edit().putBoolean("pref_key_autoload_rates_any_network", true).commit();
        saveReceipt("USD");
        server.stop();
        ExchangeRateDownloadManager m = ExchangeRateDownloadManager.getInstance();
        final int[] starts = { 0 };
        // Counts each load start the manager reports to its listeners.
        m.registerListener(() -> starts[0]++);
        m.tryLoadRates(true);
        finishLoad();
        // the wall clock the manager reads stands still here: its load moves back as time passes
        Field last = ExchangeRateDownloadManager.class.getDeclaredField("lastLoadTime");
        last.setAccessible(true);
        last.setLong(m, last.getLong(m) - 20000);
        // The counts after each wait are: 1 at 19 s of looper time, 2 at 20 s, still 2 at 59 s,
        // and 3 at 60 s.
        int[] waits = { 19, 1, 39, 1 }, expected = { 1, 2, 2, 3 };
        for (int i = 0; i < waits.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(waits[i]));
            finishLoad();
            assertEquals(expected[i], starts[0]);
        }
    }
}
