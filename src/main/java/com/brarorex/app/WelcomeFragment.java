/*
 * Builds the first-run welcome screen. It inflates the layout and sets six icon views: the receipt
 * icon is tinted green and the search, chart and three currency icons are tinted indigo. It then
 * fills the receipt help text with the main currency's code3 value.
 */
package com.brarorex.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarorex.graphics.ImageUtil;
import com.brarorex.math.Currency;

/**
 * First time entry fragment
 */
public class WelcomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container.
        View v = inflater.inflate(R.layout.fragment_welcome, container, false);

        final ImageView receiptImageView = (ImageView) v.findViewById(R.id.welcome_receipt);
        // ImageUtil.getTintedDrawable is given two resource ids, a drawable and a color, not
        // resolved objects. Each of the six icons repeats this lookup, tint and set sequence for
        // its own view id.
        Drawable receiptDrawable = ImageUtil.getTintedDrawable(R.drawable.fa_file_text_o, R.color.green_500);
        receiptImageView.setImageDrawable(receiptDrawable);
        final ImageView searchImageView = (ImageView) v.findViewById(R.id.welcome_search);
        Drawable searchDrawable = ImageUtil.getTintedDrawable(R.drawable.fa_search, R.color.indigo_400);
        searchImageView.setImageDrawable(searchDrawable);
        final ImageView graphImageView = (ImageView) v.findViewById(R.id.welcome_graph);
        Drawable graphDrawable = ImageUtil.getTintedDrawable(R.drawable.fa_pie_chart, R.color.indigo_400);
        graphImageView.setImageDrawable(graphDrawable);
        final ImageView dollarImageView = (ImageView) v.findViewById(R.id.welcome_dollar);
        Drawable dollarDrawable = ImageUtil.getTintedDrawable(R.drawable.fa_dollar, R.color.indigo_400);
        dollarImageView.setImageDrawable(dollarDrawable);
        final ImageView euroImageView = (ImageView) v.findViewById(R.id.welcome_euro);
        Drawable euroDrawable = ImageUtil.getTintedDrawable(R.drawable.fa_eur, R.color.indigo_400);
        euroImageView.setImageDrawable(euroDrawable);
        final ImageView rubImageView = (ImageView) v.findViewById(R.id.welcome_rub);
        Drawable rubDrawable = ImageUtil.getTintedDrawable(R.drawable.fa_rub, R.color.indigo_400);
        rubImageView.setImageDrawable(rubDrawable);

        final TextView receiptTextView = (TextView) v.findViewById(R.id.welcome_receipt_text);
        // The welcome_help_str_2 resource is used as a format pattern, so it must contain one
        // placeholder for the currency code. For example, a pattern with %s and a main currency
        // whose code3 is "EUR" yields that text with "EUR" substituted.
        String receiptStr = String.format(getResources().getString(R.string.welcome_help_str_2), Currency.getMainCurrency()
                .code3);
        receiptTextView.setText(receiptStr);

        return v;
    }
}
