/*
 * Draws a stacked bar chart of spending per category over time in the main currency, with a daily,
 * monthly or yearly bucket size chosen in a dialog and saved in the "preference_internal" file.
 * The first draw waits until the chart view has been laid out, because the number of bars depends
 * on its pixel width. Later redraws come from choosing a new frequency, from changes to receipts,
 * receipt items, categories or currency rates (each delayed one second), and from a change of the
 * default-currency preference. AnalyticDataProvider returns the chart data with a flag that
 * decides whether a plain currency label or a warning button is shown. The content observer and
 * preference listener registered in onCreateView are removed in onDestroyView.
 */
package com.brarorex.app.analysis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brarorex.app.CurrencyRatesActivity;
import com.brarorex.app.BraroRexApp;
import com.brarorex.app.R;
import com.brarorex.app.db.category.CategoryColumns;
import com.brarorex.app.db.currencyrate.CurrencyRateColumns;
import com.brarorex.app.db.receipt.ReceiptColumns;
import com.brarorex.app.db.receiptitem.ReceiptItemColumns;
import com.brarorex.graphics.ImageUtil;
import com.brarorex.math.Currency;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.Legend.LegendPosition;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.XLabels.XLabelPosition;
import com.github.mikephil.charting.utils.YLabels;
import com.github.mikephil.charting.utils.YLabels.YLabelPosition;

public class CategoryStackedTimeChartFragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned in onCreateView and read by the layout, dialog, observer and preference callbacks,
     * so those callbacks only work while the view exists.
     */
    BarChart chart;

    /**
     * Index into the daily/monthly/yearly list (AnalyticDataProvider's FREQ_), defaulting to 1
     * (monthly). It must keep the same order as the dialog items and the updateFrequencyLabel switch.
     */
    int frequency = BraroRexApp.mContext.getSharedPreferences("preference_internal", Context.MODE_PRIVATE).getInt("pref_key_stacked_freq",
            1);

    /**
     * The button and the label carry the same text; after each chart update with data exactly one
     * of them is visible, and the button adds a warning icon and an explanation dialog.
     */
    private Button currencyButton;
    private TextView currencyLabel;
    /**
     * One observer instance is registered for four URIs, so the single unregister call in
     * onDestroyView removes it from all of them.
     */
    private ContentObserver contentObserver;

    public CategoryStackedTimeChartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_category_stacked, container, false);

        chart = (BarChart) root.findViewById(R.id.stacked_chart);

        currencyButton = (Button) root.findViewById(R.id.currency_button);
        currencyLabel = (TextView) root.findViewById(R.id.currency_label);

        // Puts the tinted warning icon in the left compound-drawable slot, leaving the other three
        // slots empty.
        currencyButton.setCompoundDrawables(ImageUtil.getTintedDrawable(R.drawable.ic_warning_white_24dp, R.color.colorIcon), null, null, null);
        // Fills the currency text before the first chart draw, which only happens after layout.
        updateCurrencyLabel();

        currencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only the neutral button does anything; positive and negative just close the
                // dialog.
                new MaterialDialog.Builder(getActivity())
                        .title("Ошибка конвертации валют")
                        .content("В приложении в данный момент отсутствуют курсы для приведения некоторых расходов к основной валюте на диаграмме.")
                        .neutralText("Курсы валют").positiveText("OK").neutralColorRes(R.color.colorAccent).positiveColorRes(R.color.colorAccent)
                        .callback(new MaterialDialog.FullCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {

                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {

                            }

                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                // The SHOW_RATES extra is set to true for the rates screen opened
                                // from here.
                                Intent intent = new Intent(getActivity(), CurrencyRatesActivity.class);
                                intent.putExtra("com.brarorex.app.SHOW_RATES", true);
                                getActivity().startActivity(intent);
                            }
                        }).build().show();
            }
        });

        // Before layout the chart width is 0, so the first draw waits for this callback; it
        // removes itself first, so later size changes do not trigger redraws through it.
        final View.OnLayoutChangeListener barChartLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                chart.removeOnLayoutChangeListener(this);
                updateChart(chart, right - left);
            }
        };

        chart.addOnLayoutChangeListener(barChartLayoutListener);


        final Button frequencyButton = (Button) root.findViewById(R.id.frequency_button);
        frequencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item order must match the frequency indices 0, 1, 2 used by
                // updateFrequencyLabel and by the stored preference.
                String[] items = new String[]{
                        getResources().getString(R.string.settings_pref_daily_title),
                        getResources().getString(R.string.settings_pref_monthly_title),
                        getResources().getString(R.string.settings_pref_yearly_title)
                };
                new MaterialDialog.Builder(getActivity())
                        .title("Периодичность для диаграммы")
                        .items(items)
                        .itemsCallbackSingleChoice(frequency, new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // The field is set before updateChart because updateChart reads
                                // it, and it is then saved with commit (synchronous) under the
                                // same key the field initializer reads.
                                frequency = which;
                                updateFrequencyLabel(frequencyButton);
                                updateChart(chart, chart.getWidth());
                                SharedPreferences settings = BraroRexApp.mContext.getSharedPreferences("preference_internal", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("pref_key_stacked_freq", frequency);
                                editor.commit();
                                return;
                            }
                        }).build().show();
            }
        });
        // Shows the frequency restored from preferences when the view is first built.
        updateFrequencyLabel(frequencyButton);

        // The Handler is created on the thread running onCreateView (the main thread), so onChange
        // and the delayed redraws run there and can touch views.
        contentObserver = new ContentObserver(new Handler()) {
            private boolean suppressed = false;

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (!suppressed) {
                    // Each notification schedules its own redraw one second later using the
                    // chart's width at that time; several quick changes give several redraws.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateChart(chart, chart.getWidth());
                        }
                    }, 1000);
                }
            }
        };

        // notifyForDescendants is true, so changes to any URI under these content URIs also
        // trigger a redraw.
        getActivity().getContentResolver().registerContentObserver(ReceiptColumns.CONTENT_URI, true, contentObserver);
        getActivity().getContentResolver().registerContentObserver(ReceiptItemColumns.CONTENT_URI, true, contentObserver);
        getActivity().getContentResolver().registerContentObserver(CategoryColumns.CONTENT_URI, true, contentObserver);
        getActivity().getContentResolver().registerContentObserver(CurrencyRateColumns.CONTENT_URI, true, contentObserver);

        // Listens on the "preference" file, not the internal one holding the frequency; only the
        // default-currency key is acted on.
        BraroRexApp.mContext.getSharedPreferences("preference", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registrations made in onCreateView, so a recreated view does not leave a
        // second observer and listener behind.
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        BraroRexApp.mContext.getSharedPreferences("preference", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    /**
     * A stored value outside 0 to 2 matches no case and leaves the button text unchanged.
     */
    private void updateFrequencyLabel(Button frequencyButton) {
        switch (frequency) {
            case 0:
                frequencyButton.setText(R.string.settings_pref_daily_title);
                break;
            case 1:
                frequencyButton.setText(R.string.settings_pref_monthly_title);
                break;
            case 2:
                frequencyButton.setText(R.string.settings_pref_yearly_title);
                break;
        }
    }

    private void updateChart(BarChart stackedChart, int width) {
        // A delayed redraw can fire after the fragment is detached; getResources would then throw,
        // so nothing is done without an activity.
        if (getActivity() != null) {
            // Example at density 2.0: bars are at most 96 px wide, 312 px are reserved, and a 1080
            // px chart gives (1080 − 312) / 96 = 8 bars. A width below the reserve yields zero or
            // a negative count, passed on unchanged.
            int maxBarWidth =
                    (int) (48.0F * getResources().getDisplayMetrics().density);
            // number of bars that fit into the width left after the reserved space
            int barCount = (width - (int) (156.0F * getResources().getDisplayMetrics().density)) / maxBarWidth;

            // first is the chart data or null; second decides visibility below: true shows the
            // plain label, false shows the warning button whose dialog speaks of missing exchange
            // rates.
            Pair<BarData, Boolean> barData = AnalyticDataProvider.getCategoryAreaTimeBarData(barCount, frequency, Currency.getMainCurrency().rowId);

            // With no data both currency views are hidden and the chart keeps whatever it showed
            // before.
            if (barData.first == null) {
                currencyButton.setVisibility(View.INVISIBLE);
                currencyLabel.setVisibility(View.INVISIBLE);
            } else {
                // The main currency may have changed (the preference listener path), so the text
                // is refreshed before either view is shown.
                updateCurrencyLabel();

                currencyLabel.setVisibility(barData.second ? View.VISIBLE : View.INVISIBLE);
                currencyButton.setVisibility(!barData.second ? View.VISIBLE : View.INVISIBLE);

                stackedChart.setData(barData.first);
                stackedChart.setDescription("");
                stackedChart.setDrawValuesForWholeStack(false);
                stackedChart.setDrawYValues(true);

                stackedChart.setStartAtZero(true);
                stackedChart.setDrawBarShadow(false);

                Legend legend = stackedChart.getLegend();
                legend.setPosition(LegendPosition.RIGHT_OF_CHART);

                YLabels yLabels = stackedChart.getYLabels();
                yLabels.setPosition(YLabelPosition.LEFT);
                yLabels.setLabelCount(5);
                // Rounds axis values to whole numbers with grouping, e.g. 12345.6 becomes "12,346"
                // in an English default locale; the separator follows the default locale.
                yLabels.setFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        return String.format("%,.0f", value);
                    }
                });

                XLabels xLabels = stackedChart.getXLabels();
                xLabels.setPosition(XLabelPosition.TOP);
                xLabels.setCenterXLabelText(true);
                xLabels.setAdjustXLabels(false);

                // The chart draws the new data and settings only after invalidate.
                stackedChart.invalidate();
            }
        }
    }

    /**
     * Builds the text from the main currency's three-letter code and sets it on both views, so
     * whichever is visible is current.
     */
    private void updateCurrencyLabel() {
        String currencyText = "Валюта: " + Currency.getMainCurrency().code3;
        currencyLabel.setText(currencyText);
        currencyButton.setText(currencyText);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys changed in the "preference" file are ignored.
        if ("pref_key_default_currency".equals(key)) {
            updateChart(chart, chart.getWidth());
        }
    }

}
