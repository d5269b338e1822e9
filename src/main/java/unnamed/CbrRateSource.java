package unnamed;

import android.content.ContentResolver;
import android.content.Context;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.R;
import com.brarorex.app.db.currencyrate.CurrencyRateContentValues;
import com.brarorex.app.db.currencyrate.CurrencyRateCursor;
import com.brarorex.app.db.currencyrate.CurrencyRateSelection;
import com.brarorex.math.Currency;
import com.brarorex.math.ExchangeRateSource;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Daily rates of the Bank of Russia: one document a date, roubles per Nominal units of each
 * currency. Its address is the "pref_key_cbr_address" preference.
 */
public class CbrRateSource extends ExchangeRateSource {

    @Override
    public String getName() {
        return BraroRexApp.mContext.getString(R.string.exchange_rate_source_cbr);
    }

    @Override
    public String getShortName() {
        return "CBR";
    }

    @Override
    public int getSourceId() {
        return 2;
    }

    @Override
    public String getSourceMainCurrency() {
        return "RUB";
    }

    /**
     * Fills every pending rate (no rate, source not this one) with units of the measure currency
     * per one valued currency, both taken through roubles. A pair the bank does not quote keeps no
     * rate but gets this source, so it is no longer pending.
     */
    @Override
    protected void doDownload() {
        ContentResolver cr = BraroRexApp.mContext.getContentResolver();
        CurrencyRateCursor c = new CurrencyRateSelection().exchangeRate((Double) null).and().openParen()
                .exchangeRateSource((Integer) null).or().exchangeRateSourceNot(getSourceId()).closeParen().query(cr);
        Map<Date, Map<String, Double>> days = new HashMap<Date, Map<String, Double>>();
        try {
            while (c.moveToNext()) {
                if (!days.containsKey(c.getExchangeDate()))
                    days.put(c.getExchangeDate(), load(c.getExchangeDate()));
                Map<String, Double> rubles = days.get(c.getExchangeDate());
                Double valued = rubles.get(Currency.getCurrency(c.getCurrencyValued()).code3);
                Double measure = rubles.get(Currency.getCurrency(c.getCurrencyMeasure()).code3);
                new CurrencyRateContentValues().putExchangeRate(valued == null || measure == null ? null : valued / measure)
                        .putExchangeRateSource(getSourceId()).update(cr, new CurrencyRateSelection().id(c.getId()));
            }
        } finally {
            c.close();
        }
    }

    /** Roubles per one unit of each currency quoted on the date. */
    private static Map<String, Double> load(Date date) {
        Map<String, Double> rubles = new HashMap<String, Double>();
        rubles.put("RUB", 1.0);
        String address = BraroRexApp.mContext.getSharedPreferences("preference", Context.MODE_PRIVATE)
                .getString("pref_key_cbr_address", BraroRexApp.mContext.getString(R.string.cbr_default_address));
        try (InputStream in = new URL(address + "?date_req=" + new SimpleDateFormat("dd/MM/yyyy").format(date)).openStream()) {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("Valute");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                rubles.put(text(e, "CharCode"), Double.parseDouble(text(e, "Value").replace(',', '.')) / Integer.parseInt(text(e, "Nominal")));
            }
        } catch (Exception e) {
            throw new RuntimeException(BraroRexApp.mContext.getString(R.string.data_connection_error), e);
        }
        return rubles;
    }

    private static String text(Element e, String tag) {
        return e.getElementsByTagName(tag).item(0).getTextContent().trim();
    }
}
