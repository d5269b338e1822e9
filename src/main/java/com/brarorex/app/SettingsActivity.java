/*
 * Shows the settings screen through SettingsFragment, whose preferences live in the ComConst.PREF
 * file. The fragment fills the choices of the main currency and rate source lists from code. Both
 * lists share one change listener that reloads currencies, stores the value, checks the rates for
 * the main currency and tells the download manager to use the current source.
 */
package com.brarorex.app;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.brarorex.math.Currency;
import com.brarorex.math.ExchangeRateDownloadManager;
import com.brarorex.math.ExchangeRateSource;

import java.util.List;

/**
 * The app's options, kept in the "preference" file where the code reads them.
 */
public class SettingsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.title_activity_settings);
        // On recreation the fragment manager restores the fragment, so it is added only on the
        // first creation.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before addPreferencesFromResource so the preferences read and write that
            // file.
            getPreferenceManager().setSharedPreferencesName(ComConst.PREF);
            addPreferencesFromResource(R.xml.settings_rates);
            List currencies = Currency.getCurrencies(true);
            String[] codes = new String[currencies.size()];
            for (int i = 0; i < codes.length; i++)
                codes[i] = ((Currency) currencies.get(i)).code3;
            // Currency codes serve as both the shown entries and the stored values.
            setChoices(ComConst.PREF_KEY_MAIN_CURRENCY, codes, codes);
            String[] names = new String[ExchangeRateSource.sources.length], ids = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = ExchangeRateSource.sources[i].getName();
                // The source id is stored as a string, because a ListPreference keeps string
                // values.
                ids[i] = String.valueOf(ExchangeRateSource.sources[i].getSourceId());
            }
            setChoices(ComConst.PREF_KEY_RATE_SOURCE, names, ids);
        }

        /**
         * The key must name a ListPreference in settings_rates, or the cast fails.
         */
        private void setChoices(String key, String[] entries, String[] values) {
            ListPreference preference = (ListPreference) findPreference(key);
            preference.setEntries(entries);
            preference.setEntryValues(values);
            preference.setOnPreferenceChangeListener(this);
        }

        /**
         * The new main currency or rate source is stored (after the currency caches are dropped, so
         * that those told of the change read it anew) before the rates it needs are looked for.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Currency.reload();
            ((ListPreference) preference).setValue((String) newValue);
            Currency.checkAllRequiredRatesExist(Currency.getMainCurrency());
            ExchangeRateDownloadManager.getInstance().updateCurrentSource();
            // Returning true also lets the framework save the value.
            return true;
        }
    }
}
