/*
 * Changes the main currency through the settings screen and checks the effects: the currency
 * cache, the stored preference, and a rate row for the receipt already saved in roubles. Rates and
 * receipts are deleted and currencies reloaded first, so RUB is the main currency and exactly one
 * receipt exists.
 */
package com.brarorex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceFragment;

import com.brarorex.app.db.currencyrate.CurrencyRateCursor;
import com.brarorex.app.db.currencyrate.CurrencyRateSelection;
import com.brarorex.app.db.receipt.ReceiptSelection;
import com.brarorex.math.Currency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void mainCurrencyChosenInSettings() {
        new CurrencyRateSelection().delete(RuntimeEnvironment.getApplication().getContentResolver());
        new ReceiptSelection().delete(RuntimeEnvironment.getApplication().getContentResolver());
        // Reloads the cached currencies after the deletions, so the main currency is read again.
        Currency.reload();
        // An empty receipt is saved; it gives the rate check at the end exactly one receipt to
        // cover.
        new ReceiptInfo().saveToMainDB();
        assertEquals("RUB", Currency.getMainCurrency().code3);
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.settings_container);
        f.getPreferenceScreen().onItemClick(null, null, 1, 0); // the main currency: EUR, RUB, USD
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // A second of looper time lets the dialog finish showing before its list is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        d.getListView().performItemClick(null, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("USD", Currency.getMainCurrency().code3);
        // The choice is stored as a code in the "preference" file.
        assertEquals("USD", a.getSharedPreferences("preference", 0).getString("pref_key_default_currency", null));
        // the receipt in roubles now needs a rate against dollars
        CurrencyRateCursor c = new CurrencyRateSelection().currencyMeasure(Currency.getMainCurrency().rowId)
                .query(a.getContentResolver());
        // Exactly one rate row measured in the new main currency.
        assertEquals(1, c.getCount());
        c.close();
    }
}
