/*
 * Shows one exchange-rate row for each cursor row: the date, a line of the form "1 A = rate B"
 * built from the two currencies' three-letter codes, and the rate's source. The rate gets fewer
 * decimals as it grows, so small rates keep several significant digits. While rates are
 * downloading, rows with neither a rate nor a source show a progress bar in place of the source.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarorex.app.CurrencyRatesActivity;
import com.brarorex.app.R;
import com.brarorex.app.db.currencyrate.CurrencyRateCursor;
import com.brarorex.math.Currency;
import com.brarorex.math.ExchangeRateDownloadManager;
import com.brarorex.math.ExchangeRateSource;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class CurrencyRateAdapter extends CursorAdapter {
    final CurrencyRatesActivity activity;
    /**
     * activity is kept for inflating rows; ctx goes only to the superclass.
     */
    public CurrencyRateAdapter(CurrencyRatesActivity activity, Context ctx, Cursor cur) {
        // These flags make the adapter requery and refresh when the cursor's content changes.
        super(ctx, cur, CursorAdapter.FLAG_AUTO_REQUERY | CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        this.activity = activity;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        CurrencyRateCursor row = new CurrencyRateCursor(cursor);
        TextView dateText = (TextView)view.findViewById(R.id.textRate);
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy, EEEE");
        // The date is shown in UTC, so the displayed day does not shift with the device's time
        // zone.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = formatter.format(row.getExchangeDate());
        dateText.setText(text);

        TextView textExchRate = (TextView)view.findViewById(R.id.textExchRate);

        // The rate shows as "?" when the row has none.
        String sRate = "?";
        if (row.getExchangeRate() != null) {

            // order is the rate's decimal exponent, and the number of decimals is 5 minus order.
            // For 75.5, log10 is about 1.88, so order is 1 and the format is %,.4f. For 0.0123,
            // order is -2, which gives %,.7f. From 100000 up (order 5 or more), plain %,f is used,
            // which prints six decimals.
            int order = (int)Math.floor(Math.log10(row.getExchangeRate()));
            String formatRate;
            if (order - 5 >= 0) {
                formatRate = "%,f";
            }
            else {
                formatRate = "%,." + (-(order - 5)) + "f";
            }
            sRate = String.format(formatRate, row.getExchangeRate());
        }

        String s = String.format("1 %s = %s %s",
                Currency.getCurrency(row.getCurrencyValued()).code3,
                sRate,
                Currency.getCurrency(row.getCurrencyMeasure()).code3);
        textExchRate.setText(s);
        TextView textExchSrc = ((TextView)view.findViewById(R.id.textExchSrc));
        textExchSrc.setText(ExchangeRateSource.getSourceShortName(row.getExchangeRateSource()));

        ProgressBar prgrExchLoading = ((ProgressBar)view.findViewById(R.id.prgrExchLoading));
        if (ExchangeRateDownloadManager.getInstance().isLoading()) {
            // Only rows still missing both a rate and a source count as pending; every other row
            // shows its source even during a download.
            if (row.getExchangeRate() == null && row.getExchangeRateSource() == null) {
                prgrExchLoading.setVisibility(View.VISIBLE);
                textExchSrc.setVisibility(View.INVISIBLE);
            }
            else {
                prgrExchLoading.setVisibility(View.INVISIBLE);
                textExchSrc.setVisibility(View.VISIBLE);
            }
        }
        else {
            prgrExchLoading.setVisibility(View.INVISIBLE);
            textExchSrc.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final View newView(Context ctxt, Cursor cur, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.currency_rate_item, null);
        // The new row is bound right away, so it is filled before being returned.
        bindView(view, ctxt, cur);
        return view;
    }
}
