/*
 * Shows how expenses split across categories as a pie chart for a chosen period and measure. The
 * user can open the expense list for a category, change the period and measure, or open the
 * currency rates screen. The constructor seeds the shared pieParams from the main currency and the
 * internal preferences. onCreateView asks AnalyticDataProvider for a pair of pie data and a
 * conversion flag. Only when data exists does it style the chart, wire the buttons, and register a
 * ContentObserver and a preference listener. Data changes, dialog confirmation and
 * default-currency changes all end in refreshChart, which reloads from the same pieParams.
 */
package com.brarorex.app.analysis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brarorex.app.CurrencyRatesActivity;
import com.brarorex.app.BraroRexApp;
import com.brarorex.app.R;
import com.brarorex.app.db.category.CategoryColumns;
import com.brarorex.app.db.currencyrate.CurrencyRateColumns;
import com.brarorex.app.db.receipt.ReceiptColumns;
import com.brarorex.app.db.receiptitem.ReceiptItemColumns;
import com.brarorex.graphics.ImageUtil;
import com.brarorex.math.Category;
import com.brarorex.math.Currency;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;

/**
 * Fragment with category data.
 * Fragment shows relative distribution of expenses costs by categories for selected timespan or whole period.
 */
public class CategoryPieChartFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Pie chart object
     */
    private PieChart pieChart;

    /**
     * Button shown when some expenses could not be converted to the main currency
     */
    private Button currencyButton;

    /**
     * Button to show or change period
     */
    private Button periodButton;

    /**
     * Content observer provides ability to monitor receipt data changes
     */
    private ContentObserver dataObserver;

    /**
     * Parameters passed to AnalyticDataProvider on every load. They are also sent as the PERIOD
     * extra to ExpendituresListActivity. The period dialog, the data observer and the currency
     * listener all update them.
     */
    AnalyticDataProvider.CategoryPieDataParameters pieParams;

    /**
     * Measure chosen in the period dialog but not yet confirmed. It is reset from
     * pieParams.measure each time the dialog opens and copied back only in the list selection
     * callback.
     */
    int selectedMeasure;

    //region Constructor
    public CategoryPieChartFragment() {
        //initialize default data params
        pieParams = new AnalyticDataProvider.CategoryPieDataParameters();
        //set currency to default
        pieParams.currencyId = Currency.getMainCurrency().rowId;
        //try to load period from config
        SharedPreferences pref = BraroRexApp.mContext.getSharedPreferences("preference_internal", Context.MODE_PRIVATE);
        // Stored values override the defaults of the new parameters object. When a key is absent,
        // the current field value is passed as the fallback, so the default stays.
        pieParams.period = pref.getInt("pref_key_pie_period", pieParams.period);
        pieParams.measure = pref.getInt("pref_key_pie_measure", pieParams.measure);
    }
    //endregion

    //region Lifecycle methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //initialize fragment
        View v = inflater.inflate(R.layout.fragment_category_pie_chart, container, false);

        //Find pie chart view
        pieChart = (PieChart) v.findViewById(R.id.pie_chart);

        //Get category pie data
        Pair<PieData, Boolean> pieDataPair = AnalyticDataProvider.getCategoryPieData(pieParams);
        // first is null when there is nothing to chart. In that case the bare view is returned, no
        // observer or preference listener is registered, and periodButton and currencyButton stay
        // unassigned.
        if (pieDataPair.first != null) {

            //Apply some style to our chart
            pieChart.setBackgroundColor(getResources().getColor(R.color.md_grey_700));

            pieChart.setDrawLegend(false);

            pieChart.setData(pieDataPair.first);

            //set center data
            pieChart.setDrawCenterText(true);

            //TODO If #setDrawCenterText(true) does not get applied transfer this to draw text callback
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(getResources().getColor(R.color.pie_center_text));
            pieChart.setPaint(paint, 14);
            // Center text is the sum of all slice values, with grouping separators and no
            // decimals, followed by the currency's code3. For example, a sum of 12345.6 in a
            // currency with code3 "RUB" gives "12,346 RUB" in an English default locale.
            pieChart.setCenterText(String.format("%,.0f %s", pieDataPair.first.getYValueSum(), Currency.getCurrency(
                    pieParams.currencyId).code3));
            pieChart.setCenterTextSize(14.0f);
            pieChart.setValueTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            pieChart.setTransparentCircleRadius(50f);
            //hide description text
            pieChart.setDescription("");
            //TODO If #setDrawCenterText(true) does not get applied transfer this to draw text callback
            pieChart.setValueTextColor(0xFF060B69);
            pieChart.setValueTextSize(14f);

            //redraw pie chart to apply styles
            pieChart.prepare();

            // Tapping a slice opens the expense list for that slice. The entry's data is cast to
            // Category, and a null data value is passed on as a null CATEGORY_ID extra.
            pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry entry, int i) {
                    //start a list of expenditures for category
                    Category cat = (Category) entry.getData();

                    Intent intent = new Intent(CategoryPieChartFragment.this.getActivity(),
                            ExpendituresListActivity.class);
                    intent.putExtra("com.brarorex.app.CATEGORY_ID", cat == null ? null : cat.id);
                    // The whole pieParams object is passed, so the list receives the same period,
                    // measure and currency as the chart.
                    intent.putExtra("com.brarorex.app.PERIOD", pieParams);

                    CategoryPieChartFragment.this.getActivity().startActivity(intent);
                }

                @Override
                public void onNothingSelected() {

                }
            });

            currencyButton = (Button) v.findViewById(R.id.currency_missing);
            Drawable[] drawables = currencyButton.getCompoundDrawables();
            Drawable tintedDrawable = ImageUtil.getTintedDrawable(R.drawable.fa_warning, R.color.quantum_amberA400);
            // Only the left compound drawable slot is set, and the other three slots are cleared
            // by passing null.
            currencyButton.setCompoundDrawables(tintedDrawable, null, null, null);
            currencyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The dialog says some expenses lack rates for conversion to the main
                    // currency. Only its neutral button acts, opening CurrencyRatesActivity; the
                    // positive and negative callbacks are empty.
                    MaterialDialog materialDialog = new MaterialDialog.Builder(CategoryPieChartFragment.this.getActivity())
                            .title("Ошибка конвертации валют")
                            .content("В приложении в данный момент отсутствуют курсы для приведения некоторых расходов к основной валюте на диаграмме.")
                            .neutralText("Курсы валют")
                            .positiveText("OK")
                            .neutralColorRes(R.color.accent_color)
                            .positiveColorRes(R.color.accent_color)
                            .callback(new MaterialDialog.FullCallback() {
                                @Override
                                public void onPositive(MaterialDialog materialDialog) {

                                }

                                @Override
                                public void onNegative(MaterialDialog materialDialog) {

                                }

                                @Override
                                public void onNeutral(MaterialDialog materialDialog) {
                                    Intent intent = new Intent(CategoryPieChartFragment.this.getActivity(),
                                            CurrencyRatesActivity.class);
                                    intent.putExtra("com.brarorex.app.SHOW_RATES", true);
                                    CategoryPieChartFragment.this.getActivity().startActivity(intent);

                                }
                            })
                            .build();

                    materialDialog.show();
                }
            });

            // The warning button is hidden when the provider's flag is true and shown when it is
            // false.
            currencyButton.setVisibility(pieDataPair.second ? View.GONE : View.VISIBLE);

            //Bind action to period button
            //TODO Apply some style to button
            selectedMeasure = pieParams.measure;
            periodButton = (Button) v.findViewById(R.id.change_period);
            //set click listener
            periodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each opening of the dialog starts from the confirmed measure. Without this
                    // reset, a choice left over from a cancelled dialog would carry into the next
                    // one.
                    selectedMeasure = pieParams.measure;
                    View dialogView = LayoutInflater.from(getActivity()).inflate(
                            R.layout.periodmeasures, null);
                    // rect is a highlight view that is moved under whichever measure button is
                    // selected.
                    final View rect = dialogView.findViewById(R.id.rectangle);
                    //inner method to initialize and add
                    {
                        // Each of the three blocks binds one measure button to its value 0, 1 or
                        // 2. A click stores the value in selectedMeasure and anchors rect to the
                        // button's bottom, left and right edges, keeping rect's width and height.
                        // The block also calls its listener once when its value equals the current
                        // measure, so the highlight starts under the right button.
                        final Button btn = (Button) dialogView.findViewById(R.id.measures_radio0);
                        //TODO make a pattern out of this WTF code here
                        final int thisValue = 0;
                        final View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectedMeasure = thisValue;
                                RelativeLayout.LayoutParams rectangleParams = (RelativeLayout.LayoutParams) rect.getLayoutParams();
                                // Fresh LayoutParams are built instead of editing the old ones.
                                // Alignment rules that pointed at a previously selected button are
                                // therefore dropped, not accumulated.
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rectangleParams.width,
                                        rectangleParams.height);
                                params.addRule(RelativeLayout.ALIGN_BOTTOM, btn.getId());
                                params.addRule(RelativeLayout.ALIGN_LEFT, btn.getId());
                                params.addRule(RelativeLayout.ALIGN_RIGHT, btn.getId());
                                rect.setLayoutParams(params);
                            }
                        };
                        btn.setOnClickListener(listener);

                        if (selectedMeasure == thisValue) {
                            listener.onClick(btn);
                        }
                    }

                    {
                        // Same binding as above for measure value 1.
                        final Button btn = (Button) dialogView.findViewById(R.id.measures_radio1);
                        //TODO make a pattern out of this WTF code here
                        final int thisValue = 1;
                        final View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectedMeasure = thisValue;
                                RelativeLayout.LayoutParams rectangleParams = (RelativeLayout.LayoutParams) rect.getLayoutParams();
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rectangleParams.width,
                                        rectangleParams.height);
                                params.addRule(RelativeLayout.ALIGN_BOTTOM, btn.getId());
                                params.addRule(RelativeLayout.ALIGN_LEFT, btn.getId());
                                params.addRule(RelativeLayout.ALIGN_RIGHT, btn.getId());
                                rect.setLayoutParams(params);
                            }
                        };
                        btn.setOnClickListener(listener);

                        if (selectedMeasure == thisValue) {
                            listener.onClick(btn);
                        }
                    }

                    {
                        // Same binding as above for measure value 2.
                        final Button btn = (Button) dialogView.findViewById(R.id.measures_radio2);
                        //TODO make a pattern out of this WTF code here
                        final int thisValue = 2;
                        final View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectedMeasure = thisValue;
                                RelativeLayout.LayoutParams rectangleParams = (RelativeLayout.LayoutParams) rect.getLayoutParams();
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rectangleParams.width,
                                        rectangleParams.height);
                                params.addRule(RelativeLayout.ALIGN_BOTTOM, btn.getId());
                                params.addRule(RelativeLayout.ALIGN_LEFT, btn.getId());
                                params.addRule(RelativeLayout.ALIGN_RIGHT, btn.getId());
                                rect.setLayoutParams(params);
                            }
                        };
                        btn.setOnClickListener(listener);

                        if (selectedMeasure == thisValue) {
                            listener.onClick(btn);
                        }
                    }

                    //TODO populate data callback

                    ArrayAdapter<String> arrayAdapter =
                            new ArrayAdapter<>(getActivity(),
                            R.layout.material_dialog_list_item_singlechoice, 2131558440,
                            getResources().getStringArray(R.array.pie_periods));

                    // The dialog combines the measure buttons, shown as its custom view, with a
                    // single-choice list of pie_periods preselected at pieParams.getPeriod(). The
                    // choice is applied only in the list callback. Cancelling the dialog leaves
                    // pieParams unchanged, and any pending selectedMeasure is discarded at the
                    // next opening.
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(CategoryPieChartFragment.this.getActivity())
                            .title("Данные для диаграммы")
                            .customView(dialogView)
                            .positiveText("OK")
                            .negativeText("Отмена")
                            .positiveColorRes(R.color.accent_color)
                            .negativeColorRes(R.color.accent_color)
                            .items(R.array.pie_periods)
                            .itemsCallbackSingleChoice(pieParams.getPeriod(), new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog materialDialog, View view, int integer, CharSequence charSequence) {

                                    //save pie period to config
                                    pieParams.setPeriod(integer);
                                    // The measure comes from the button state tracked in
                                    // selectedMeasure, not from the list callback's arguments.
                                    pieParams.measure = selectedMeasure;
                                    // Currency is reset to the main currency on each confirmation,
                                    // so the reloaded chart always totals in it.
                                    pieParams.currencyId = Currency.getMainCurrency().rowId;

                                    // The chart is reloaded before the preferences are written, so
                                    // the displayed chart and the button text reflect the new
                                    // choice at once.
                                    refreshChart();

                                    SharedPreferences pref = BraroRexApp.mContext.getSharedPreferences(
                                            "preference_internal", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = pref.edit();
                                    edit.putInt("pref_key_pie_period", integer);
                                    edit.putInt("pref_key_pie_measure", selectedMeasure);
                                    // commit writes synchronously. These two keys are the ones the
                                    // constructor reads, so the choice is restored when the
                                    // fragment is next created.
                                    edit.commit();
                                }
                            });

                    MaterialDialog materialDialog = builder.build();

                    materialDialog.show();

                }
            });

            //Set description
            periodButton.setText(pieParams.getPeriodAndMeasureName());

            //Set a ContentObserver to users data changes
            dataObserver = new ContentObserver(new Handler()) {
                private boolean refreshPending = false;

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    // The refresh runs one second after a change, on a Handler created on the
                    // thread that delivers onChange, which is the thread the observer's own
                    // Handler was made on. Before reloading, the current period is passed through
                    // setPeriod again.
                    if (!refreshPending) {
                        //Delay the data update to reduce useless data refreshes while editing it
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //TODO any performance issues?
                                //update pie params to actual period
                                pieParams.setPeriod(pieParams.period);
                                //refresh a chart
                                refreshChart();
                            }
                        }, 1000L);
                    }
                }
            };
            // With notifyForDescendants set to true, a change at or below any of these four URIs
            // triggers the delayed refresh.
            getActivity().getContentResolver().registerContentObserver(ReceiptColumns.CONTENT_URI, true, dataObserver);
            getActivity().getContentResolver().registerContentObserver(ReceiptItemColumns.CONTENT_URI, true, dataObserver);
            getActivity().getContentResolver().registerContentObserver(CategoryColumns.CONTENT_URI, true, dataObserver);
            getActivity().getContentResolver().registerContentObserver(CurrencyRateColumns.CONTENT_URI, true, dataObserver);

            //add listener to currency preference
            SharedPreferences pref = BraroRexApp.mContext.getSharedPreferences(
                    "preference", Context.MODE_PRIVATE);
            // This listens on the "preference" file, which is separate from "preference_internal"
            // where period and measure are kept. Only the default currency key is acted on.
            pref.registerOnSharedPreferenceChangeListener(this);

        }
        return v;
    }

    @Override
    public void onDestroyView() {
        //remove listener; it is only registered when chart data was available
        if (dataObserver != null) {
            // dataObserver is non-null only if the chart had data at creation, which is when it
            // was registered. One unregister call removes it from all four URIs.
            getActivity().getContentResolver().unregisterContentObserver(dataObserver);
        }

        //unregister our currency preferences listener
        SharedPreferences pref = BraroRexApp.mContext.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The preference listener is unregistered even if it was never registered; removing an
        // absent listener does nothing.
        pref.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroyView();
    }
    //endregion

    void refreshChart() {
        //Set description in case it changed
        periodButton.setText(pieParams.getPeriodAndMeasureName());
        //Reload and show data
        Pair<PieData, Boolean> pieDataPair = AnalyticDataProvider.getCategoryPieData(pieParams);
        // With no data the chart is hidden. INVISIBLE keeps its layout space, and the center text
        // and warning button keep their previous state.
        if (pieDataPair.first == null) {
            pieChart.setVisibility(View.INVISIBLE);
            return;
        }
        pieChart.setVisibility(View.VISIBLE);
        pieChart.setData(pieDataPair.first);
        //refresh center text
        pieChart.setCenterText(String.format("%,.0f %s", pieDataPair.first.getYValueSum(), Currency.getCurrency(pieParams.currencyId)
                .code3));
        // invalidate triggers a redraw with the new data and center text.
        pieChart.invalidate();

        // Warning visibility follows the new conversion flag, the same way as at creation.
        currencyButton.setVisibility(pieDataPair.second ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only a change of the default currency key causes a reload, and the chart then totals in
        // the new main currency.
        if ("pref_key_default_currency".equals(key)) {
            //set currency to default
            pieParams.currencyId = Currency.getMainCurrency().rowId;
            //refresh a chart
            refreshChart();
        }
    }
}
