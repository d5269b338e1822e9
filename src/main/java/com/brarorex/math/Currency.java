/*
 * Caches the currency table and checks that exchange rates exist for converting receipt amounts
 * into a measure currency. Every getter calls loadCurrencies, which fills the full list, the
 * enabled subset and the maps by code and by row id together. reload empties them so the next call
 * rebuilds all four. fillDBWithDefaultCurrencies seeds the table from a bundled ISO 4217 XML
 * asset. The rate checks insert currency_rate rows without a rate for missing pairs and return
 * false until a rate exists.
 */
package com.brarorex.math;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.util.Pair;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.R;
import com.brarorex.app.ReceiptInfo;
import com.brarorex.app.db.DBHelper;
import com.brarorex.app.db.currency.CurrencyContentValues;
import com.brarorex.app.db.currency.CurrencyCursor;
import com.brarorex.app.db.currency.CurrencySelection;
import com.brarorex.app.db.currencyrate.CurrencyRateColumns;
import com.brarorex.app.db.currencyrate.CurrencyRateContentValues;
import com.brarorex.app.db.currencyrate.CurrencyRateCursor;
import com.brarorex.app.db.currencyrate.CurrencyRateSelection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Currency {
	public long rowId;
	public String code3;
	public String descr;
	/**
	 * use marks an enabled currency and preset marks one seeded from the asset; a null column
	 * reads as false.
	 */
	public boolean use;
	public boolean preset;
	/**
	 * Enabled currencies come first, and each group is ordered by code.
	 */
	private static List currencies;
	private static List usedCurrencies;
	private static Map currenciesByCode;
	private static Map currenciesById;
	private static Currency mainCurrency;

	public static List getCurrencies(boolean used) {
		if (currencies == null)
			loadCurrencies();
		return used ? usedCurrencies : currencies;
	}

	/**
	 * The preferred code falls back to a resource default and must equal a stored code exactly,
	 * case included. With no match, null is returned and the search runs again on the next call.
	 */
	public static Currency getMainCurrency() {
		if (mainCurrency == null) {
			loadCurrencies();
			String defaultCurrencyCode = BraroRexApp.mContext.getString(R.string.def_currency_code3);
			String mainCurrencyCode = BraroRexApp.mContext.getSharedPreferences("preference", Context.MODE_PRIVATE).getString(
					"pref_key_default_currency", defaultCurrencyCode);
			for (Object o : currencies) {
				Currency c = (Currency) o;
				if (c.code3.equals(mainCurrencyCode)) {
					mainCurrency = c;
					break;
				}
			}
		}
		return mainCurrency;
	}

	/**
	 * The lookup key is upper-cased while the map holds stored codes as they are. With create, a
	 * row is inserted using the upper-cased code and added to the caches without a reload.
	 */
	public static Currency getCurrency(String currencyCode, boolean create) {
		loadCurrencies();
		Currency result = (Currency) currenciesByCode.get(currencyCode.toUpperCase());
		if (result == null) {
			if (create == false)
				return null;
			// A created currency has no description, is not enabled and is appended without
			// re-sorting, so usedCurrencies does not gain it.
			result = new Currency();
			result.code3 = currencyCode.toUpperCase();
			CurrencyContentValues cv = new CurrencyContentValues();
			cv.putCurrencyCode3(result.code3);
			result.rowId = ContentUris.parseId(cv.insert(BraroRexApp.mContext.getContentResolver()));
			currencies.add(result);
			currenciesByCode.put(result.code3, result);
			currenciesById.put(result.rowId, result);
		}
		return result;
	}

	public static Currency getCurrency(long currencyId) {
		loadCurrencies();
		return (Currency) currenciesById.get(currencyId);
	}

	private static void loadCurrencies() {
		// Only the first call after start or after reload reads the table.
		if (currencies == null) {
			currencies = new ArrayList();
			usedCurrencies = new ArrayList();
			currenciesByCode = new HashMap();
			currenciesById = new HashMap();
			CurrencyCursor currenciesCU = new CurrencySelection().query(BraroRexApp.mContext.getContentResolver());
			while (currenciesCU.moveToNext()) {
				Currency currency = new Currency();
				currency.rowId = currenciesCU.getId();
				currency.code3 = currenciesCU.getCurrencyCode3();
				currency.descr = currenciesCU.getCurrencyDescr();
				currency.use = currenciesCU.getEnabled() == null ? false : currenciesCU.getEnabled();
				currency.preset = currenciesCU.getPreset() == null ? false : currenciesCU.getPreset();
				currencies.add(currency);
				currenciesByCode.put(currency.code3, currency);
				currenciesById.put(currency.rowId, currency);
				if (currency.use)
					usedCurrencies.add(currency);
			}
			currenciesCU.close();
			Collections.sort(currencies, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					Currency c1 = (Currency) lhs;
					Currency c2 = (Currency) rhs;
					// Enabled currencies sort before disabled ones, then by code. Example: enabled
					// USD and EUR with disabled AED sort as EUR, USD, AED.
					return c1.use && !c2.use ? -1 : (!c1.use && c2.use ? 1 : c1.code3.compareTo(c2.code3));
				}
			});
			Collections.sort(usedCurrencies, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					Currency c1 = (Currency) lhs;
					Currency c2 = (Currency) rhs;
					return c1.code3.compareTo(c2.code3);
				}
			});
		}
	}

	/**
	 * currenciesById is left as it is, but loadCurrencies replaces it together with the other
	 * maps.
	 */
	public static void reload() {
		currencies = null;
		usedCurrencies = null;
		currenciesByCode = null;
		mainCurrency = null;
	}

	/**
	 * Writes through the given database, not the content resolver. Each CcyNtry that has both a
	 * CcyNm and a Ccy child becomes a name and code pair.
	 */
	public static void fillDBWithDefaultCurrencies(SQLiteDatabase db) {
		Set currencyPairs = new HashSet();
		String[] enabledCurrencies = BraroRexApp.mContext.getResources().getStringArray(R.array.default_enabled_currencies_code3);
		AssetManager am = BraroRexApp.mContext.getAssets();
		InputStream in = null;
		try {
			in = am.open("init/iso_4217_table_a1.xml");
			InputSource is = new InputSource(in);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
			InputSource src = new InputSource(is.getByteStream());
			Document doc = documentBuilder.parse(src);
			doc.getDocumentElement().normalize();
			NodeList list = doc.getElementsByTagName("CcyNtry");
			for (int temp = 0; temp < list.getLength(); temp++) {
				Node node = list.item(temp);
				String name = null;
				String currencyCode = null;
				for (int j = 0; j < node.getChildNodes().getLength(); j++) {
					if (node.getChildNodes().item(j).getNodeName().equals("CcyNm"))
						name = node.getChildNodes().item(j).getTextContent();
					else if (node.getChildNodes().item(j).getNodeName().equals("Ccy"))
						currencyCode = node.getChildNodes().item(j).getTextContent();
				}
				// The set keeps one pair per distinct name and code, so the same code under two
				// names still gives two rows.
				if (currencyCode != null && name != null)
					currencyPairs.add(new Pair(name, currencyCode));
			}
		} catch (Exception e) {
			// A parse failure is only printed, and pairs gathered before it are still inserted.
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		for (Object o : currencyPairs) {
			Pair p = (Pair) o;
			CurrencyContentValues cv = new CurrencyContentValues();
			cv.putCurrencyDescr((String) p.first);
			cv.putCurrencyCode3((String) p.second);
			cv.putPreset(true);
			// Codes in the default-enabled resource get enabled set. For other codes the column is
			// left out of the insert.
			for (String code : enabledCurrencies)
				if (code.equals(p.second))
					cv.putEnabled(true);
			db.insert("currency", null, cv.values());
		}
	}

	public static boolean checkAllRequiredRatesExist(Currency measureCurrency) {
		boolean result = true;
		// Returns each receipt in a currency other than measureCurrency that has no usable rate on
		// its date in either direction. That means either no currency_rate row at all (null rate
		// id) or a row whose exchange_rate is still null. A null receipt currency fails the <>
		// test and is not returned.
		Cursor cu = DBHelper.getInstance(BraroRexApp.mContext).getReadableDatabase().rawQuery(
				String.format("SELECT RC.%1$s, RC.%2$s, ER.%3$s FROM %4$s RC LEFT JOIN %5$s ER "
						+ "ON (RC.%1$s = ER.%6$s AND ER.%7$s = %8$d OR RC.%1$s = ER.%7$s AND ER.%6$s = %8$d) AND "
						+ "RC.%2$s=ER.%10$s where rc.%1$s <> %8$d and er.%9$s is null", "receipt_currency",
						"receipt_date", CurrencyRateColumns._ID, "receipt",
						"currency_rate", "currency_valued",
						"currency_measure", measureCurrency.rowId, "exchange_rate",
						"exchange_date"), null);
		try {
			// ContentValues compare by content, so receipts sharing a currency and date give one
			// insert. Example: two EUR receipts on one day with no rate rows give two result rows,
			// one insert and false.
			Set newRowContentValuesSet = new HashSet();
			while (cu.moveToNext()) {
				// Only missing rows are created; existing rows without a rate are left alone.
				if (cu.isNull(2)) {
					CurrencyRateContentValues crCV = new CurrencyRateContentValues();
					crCV.putCurrencyValued(cu.getInt(0));
					crCV.putCurrencyMeasure(measureCurrency.rowId);
					crCV.putExchangeDate(cu.getLong(1));
					newRowContentValuesSet.add(crCV.values());
				}
				result = false;
			}
			for (Object o : newRowContentValuesSet)
				BraroRexApp.mContext.getContentResolver().insert(CurrencyRateColumns.CONTENT_URI, (ContentValues) o);
		} finally {
			cu.close();
		}
		return result;
	}

	public static boolean checkRequiredRateExists(Currency measureCurrency, ReceiptInfo ri) {
		boolean result = false;
		if (ri.mCurrencyCode3.equals(measureCurrency.code3)) {
			result = true;
		} else {
			// ri.mCurrencyCode3 must name a known currency, because its rowId is read from the
			// lookup directly. The code test above is case-sensitive.
			long valuedCurId = Currency.getCurrency(ri.mCurrencyCode3, false).rowId;
			CurrencyRateCursor rateCursor = new CurrencyRateSelection().exchangeDate(ri.getDate()).and().openParen()
					.currencyMeasure(valuedCurId).and().currencyValued(measureCurrency.rowId).or()
					.currencyMeasure(measureCurrency.rowId).and().currencyValued(valuedCurId).closeParen().query(
							BraroRexApp.mContext.getContentResolver(), new String[] { "exchange_rate" });
			try {
				boolean pendingRowExists = false;
				// Any non-null rate in either direction is enough. Rows without one only show that
				// a request is pending.
				while (rateCursor.moveToNext())
					if (rateCursor.isNull(0)) {
						pendingRowExists = true;
					} else {
						result = true;
						break;
					}
				// строка курса создаётся, только если подходящих строк нет вовсе
				if (!pendingRowExists && !result) {
					CurrencyRateContentValues cv = new CurrencyRateContentValues();
					cv.putCurrencyValued(valuedCurId);
					cv.putCurrencyMeasure(measureCurrency.rowId);
					cv.putExchangeDate(ri.getDate());
					cv.insert(BraroRexApp.mContext.getContentResolver());
				}
			} finally {
				rateCursor.close();
			}
		}
		// Returns false both when a pending row exists and when one was just inserted.
		return result;
	}
}
