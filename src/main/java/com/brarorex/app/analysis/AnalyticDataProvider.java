/*
 * Builds chart data for spending by category from the receipt database. It produces either a pie
 * of category totals for one period, or a stacked bar chart of category totals over a run of
 * consecutive periods. Both paths sum item costs per category, taking the parent category when one
 * is set. Receipts already in the view currency and receipts converted through same-day exchange
 * rates are merged into one map keyed by category id, with -1 for items without a category. Small
 * categories are then folded into an "Others" entry with id -2. PeriodParameters and its subclass
 * CategoryPieDataParameters hold the period, currency and averaging mode, and lazily work out the
 * period's start and end dates from the stored receipt dates. Each returned Pair carries the chart
 * data and a Boolean telling whether every foreign-currency group found a rate.
 */
package com.brarorex.app.analysis;

import android.database.Cursor;
import android.util.Pair;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.R;
import com.brarorex.app.Util;
import com.brarorex.app.db.DBHelper;
import com.brarorex.app.db.category.CategoryColumns;
import com.brarorex.app.db.receipt.ReceiptColumns;
import com.brarorex.math.Category;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * This class prepares data for analytic graphs
 * (data for {@link com.github.mikephil.charting.data.PieData} or
 * {@link com.github.mikephil.charting.data.BarData}).
 */
public class AnalyticDataProvider
{	
	// Frequencies:

	/**
	 * Data will be sorted by ascending date.
	 */
	public static final int FREQ_DAILY =			0;
	
	/**
	 * Data will be grouped by month 
	 * and sorted by ascending date.
	 */
	public static final int FREQ_MONTHLY =	1;

	/**
	 * Data will be grouped by year 
	 * and sorted by ascending date.
	 */
	public static final int FREQ_YEARLY =		2;
	
	
	// Data obtaining methods:	
	
	/**
	 * Prepares data for pie chart.
	 * Sorts categories in descending amount order.
	 * If there are too many small categories, joins them.
	 * <p/>
	 * Measures are sorted by amount abs. value descending.
	 * <p/>
	 * Handles no data.
	 */
	public static Pair getCategoryPieData(CategoryPieDataParameters dataGetParams)
	{
		// Prepare data:
		
		Map categoryAmounts = new HashMap();
		// Both accumulators add into the same map rather than overwrite, so a category that has
		// receipts in the view currency and in other currencies ends up with one combined amount.
		accumulateCategorySums(dataGetParams, categoryAmounts);
		boolean allCurrenciesConverted =
				accumulateConvertedSums(dataGetParams, categoryAmounts);
		
		// Moved into a list so that the entries can be sorted and merged by position; the map
		// itself has no order.
		List amountEntriesList = new ArrayList(); // pairs (category id, amount)
		for (Iterator it = categoryAmounts.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry)it.next();
			amountEntriesList.add(new Pair((Long)e.getKey(), (Float)e.getValue()));
		}
		
		// Sorts largest amount first; equal amounts compare as 0, so the positions of the "Others"
		// walk below depend only on size.
		Collections.sort(amountEntriesList, new Comparator()
		{
			@Override
			public final int compare(Object a, Object b)
			{
				float diff = ((Pair<Long, Float>)a).second - ((Pair<Long, Float>)b).second;
				return diff > 0 ? -1 : diff < 0 ? 1 : 0;
			}
		});
		
		// Join smaller categories into an "Other" category.
		
		float sum = 0;
		// Grand total that each category's share is measured against; amounts are already
		// non-negative because both accumulators store absolute values.
		for (Pair amountEntry : (List<Pair>)amountEntriesList)
		{
			sum += (Float)amountEntry.second;
		}
		
		{
			// Walks from the smallest entry upward, but never reaches index 0, so the largest
			// category always stays on its own. Example with amounts [50, 30, 5, 4, 3] (sum 92): 3
			// joins the running "Others" sum but stays itself, 4 makes the sum 7 and replaces the
			// last two entries, and 5 makes it 12. Then 30/92 is too large and the walk stops,
			// leaving [50, 30, Others 12]. When sum is 0 the division gives NaN, the test fails
			// and nothing is merged.
			int i = amountEntriesList.size() - 1;
			float otherSum = 0;
			while (i > 0)
			{
				// Take next category
				float curValue = ((Pair<Long, Float>)amountEntriesList.get(i)).second;
				if (curValue / sum < 0.06666667f) // would take portion less than 1/15
				{
					otherSum += curValue;
					if (otherSum / sum <= 0.25f) // don't want more than 1/4 just for "Others"
					{
						if (otherSum > curValue)
						{
							// Only once the running sum exceeds the current value is a merge done;
							// the entry at i becomes "Others" and the previous "Others" (or the
							// lone smallest entry) at i + 1 is dropped, so at most one "Others"
							// entry exists.
							amountEntriesList.set(i, new Pair((long)-2, otherSum));
							amountEntriesList.remove(i + 1);
						}
					}
					else
						break;
				}
				else
					break;
				i--;
			}
		}
		
		// Average per day or per month:
		
		float avgDivider = dataGetParams.calcAvgDivider();
		
		// A divider of 1 means plain sums; otherwise each amount becomes an average, e.g. a 700
		// total over a 7-day period with per-day averaging shows as 100.
		if (avgDivider != 1)
		{
			for (int i = 0; i < amountEntriesList.size(); ++i)
			{
				amountEntriesList.set(
						i,
						new Pair(((Pair<Long, Float>)amountEntriesList.get(i)).first,
								((Pair<Long, Float>)amountEntriesList.get(i)).second / avgDivider));	
			}
		}
		
		// Create pie data:
		
		ArrayList<Entry> entries = new ArrayList<Entry>();
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<Integer> colors = new ArrayList<Integer>();
		
		// The list index becomes the entry's x index, so labels and colors must be appended in the
		// same order; the Category object, or null, is attached as the entry's data.
		for (int i = 0; i < amountEntriesList.size(); ++i)
		{
			Pair amountEntry = (Pair)amountEntriesList.get(i);
			Category category = Category.getCategoryById((Long)amountEntry.first);
			
			entries.add(new Entry((Float)amountEntry.second, i, category));
			if (category != null)
			{
				labels.add(category.name);
				colors.add(category.getColor());
			}
			else
			{
				// Ids without a Category object are either the merged "Others" (-2) or the bucket
				// used by the accumulators for items without a category or with an unknown one
				// (-1).
				if ((Long)amountEntry.first == -2)
				{
					labels.add("Прочие");
					colors.add(Category.greyColor2);
				}
				else
				{
					// No category assigned
					labels.add("Без категории");
					colors.add(Category.greyColor);
				}
			}
			
			// Labels longer than 10 characters are cut to their first 9 characters plus "...", so
			// a 14-character name becomes 12 characters.
			if (labels.get(labels.size() - 1).length() > 10)
			{
				labels.set(labels.size() - 1,
						labels.get(labels.size() - 1).substring(0, 9) + "...");
			}
		}
		
		PieDataSet dataSet = new PieDataSet(entries, "Расходы по категориям");
		dataSet.setSliceSpace(3f);
		// One extra grey color; when there are no entries the colors list holds only this one,
		// which then colors the placeholder slice added below.
		colors.add(Category.greyColor);
		dataSet.setColors(colors);
		
		// With no data a single slice of value 1 is added so that the chart still draws a full
		// circle with the "no data" label.
		if (entries.isEmpty())
		{
			entries.add(new Entry(1f, 0));
			labels.add("Данные отсутствуют");
		}
		
		// The Boolean is the result of accumulateConvertedSums: false if any receipt group in
		// another currency had no rate for its date.
		return new Pair(new PieData(labels, dataSet), allCurrenciesConverted);
	}
	
	
	/**
	 * Adds sums of receipts in other currencies,
	 * converted to the required currency.
	 * 
	 * @return Boolean: all currencies converted.
	 */
	private static boolean accumulateConvertedSums(
			CategoryPieDataParameters dataGetParams,
			Map categoryAmounts)
	{
		// Reads from the app's shared database helper; the cursor opened below is closed in the
		// finally block.
		SQLiteDatabase db = DBHelper.getInstance(BraroRexApp.mContext).getReadableDatabase();
		
		// Rates may be stored in either direction: when the view currency is the measure currency
		// the cost is multiplied by the rate, and when it is the valued currency it is divided by
		// it. For any other row the factor is NULL, so the sum is NULL too.
		String sumColumn =
				"SUM((CASE WHEN CR.currency_measure=" + dataGetParams.currencyId +
				" THEN CR.exchange_rate WHEN CR.currency_valued=" + dataGetParams.currencyId +
				" THEN 1/CR.exchange_rate ELSE NULL END)" + 
				" * I." + "item_cost" + ")";
		
		// jointure category with its parent to grab category id:
		String categoryColumnId =
				String.format("COALESCE(C.%s, C.%s)",
				"category_parent", CategoryColumns._ID);
		// The rate is joined only for the receipt's own date, and rows are grouped by category,
		// date, currency and rate. Each result row therefore stands for one day's receipts in one
		// foreign currency, with a NULL rate when that day had no matching rate.
		Cursor cursor = db.rawQuery(
				"SELECT  " +
					"R." + "receipt_date" + ",  " +
					"R." + "receipt_currency" + ", " +
					categoryColumnId + " " + "AS category,  " +
					"CR.exchange_rate, " +
					sumColumn + " " + "AS SUM_CONVERTED " +
				"FROM receipt AS R  " +
					"JOIN receipt_item AS I ON R." + ReceiptColumns._ID + "=I.receipt_id " +
					"LEFT JOIN currency_rate AS CR ON ( " +
						"CR.currency_valued=R.receipt_currency " +
						"AND CR.currency_measure=" + dataGetParams.currencyId +
					" OR " +
						"CR.currency_valued=" + dataGetParams.currencyId +
						" AND CR.currency_measure=R.receipt_currency" +
					" ) " +
					"AND CR.exchange_date=R.receipt_date " +
					"LEFT JOIN category AS C ON C." + CategoryColumns._ID + "=I.category " +
				"WHERE (receipt_date " + "BETWEEN " +
					Util.convertJavaDateToSQLite(dataGetParams.getStartDate()) +
					" AND " + Util.convertJavaDateToSQLite(dataGetParams.getEndDate()) + " ) " +
				"and R.receipt_currency<>" + dataGetParams.currencyId +
				" GROUP BY " + categoryColumnId + " " +
					", R.receipt_date " +
					", R.receipt_currency " +
					", CR.exchange_rate" ,
        null);
		int colCat = cursor.getColumnIndex("category");
		int colRate = cursor.getColumnIndex("exchange_rate");
		int colSum = cursor.getColumnIndex("SUM_CONVERTED");
		
		boolean allCurrenciesConverted = true;
		try
		{
			while (cursor.moveToNext())
			{
				// A group without a rate is left out of the totals and only turns the returned
				// flag false; a group whose rate exists but whose sum is NULL is skipped silently.
				if (cursor.isNull(colRate))
					allCurrenciesConverted = false;
				else
				if (!cursor.isNull(colSum))
				{
					// Items without a category, and ids for which Category has no object, both go
					// into the -1 bucket.
					Category category = cursor.isNull(colCat) ? null :
							Category.getCategoryById(cursor.getLong(colCat));
					Float amount = Math.abs(cursor.getFloat(colSum));
					Long categoryId = category != null ? category.id : -1;
					
					Float origAmount = (Float)categoryAmounts.get(categoryId);
					categoryAmounts.put(categoryId,
	        	origAmount != null ? origAmount + amount : amount);
				}
			}
		}
		finally
		{
			cursor.close();
		}
	
		return allCurrenciesConverted;
	}
	
	
	/**
	 * Fill the given measures map
	 * with data from DB for the given period,
	 * for receipts in the required currency.
	 * Pair of category ID and its amount sum.
	 */
	private static void accumulateCategorySums(
			CategoryPieDataParameters dataGetParams,
			Map categoryAmounts)
	{
		SQLiteDatabase db = DBHelper.getInstance(BraroRexApp.mContext).getReadableDatabase();
		
		// The same string is later used to find the result column, which is named after this
		// expression because the query gives it no alias.
		String sumColumn = String.format("sum(%s)", "item_cost");
		
		// jointure category with its parent to grab category id:
		String categoryColumnId =
			String.format("COALESCE(C.%s, C.%s)",
				"category_parent", CategoryColumns._ID);
		// Only receipts in the view currency within the period are summed here; receipts in other
		// currencies are handled by accumulateConvertedSums.
		Cursor cursor =
				db.rawQuery(
				"select " + categoryColumnId + " AS category, " + sumColumn +
				" from receipt as r " +
				" JOIN receipt_item as i on r." + ReceiptColumns._ID + "=i.receipt_id" +
				" LEFT JOIN category AS C ON C." + CategoryColumns._ID + "=I.category" +
				" where (receipt_date" +
        " between " + Util.convertJavaDateToSQLite(dataGetParams.getStartDate()) +
        " and " + Util.convertJavaDateToSQLite(dataGetParams.getEndDate()) +
        " ) and r.receipt_currency=" + dataGetParams.currencyId +
				" group by " + categoryColumnId,
        null);
		try
		{
			while (cursor.moveToNext())
			{
				int column = cursor.getColumnIndex("category");
				Category category =
						cursor.isNull(column) ? null :
							Category.getCategoryById(cursor.getLong(column));
				// Absolute value of each category's sum, so refunds or negative totals still count
				// as positive slice sizes.
				Float amount = Math.abs(
						cursor.getFloat(cursor.getColumnIndex(sumColumn)));
				Long categoryId;
				if (category != null)
	        categoryId = category.id;
				else
					categoryId = (long)-1;
				
				Float origAmount = (Float)categoryAmounts.get(categoryId);
				categoryAmounts.put(categoryId,
	        origAmount != null ? origAmount + amount : amount);
			}
		}
		finally
		{
			cursor.close();
		}
	}
	
	
	// Data obtaining methods:
	
	/**
	 * Prepares data for area time chart.
	 */
	public static Pair getCategoryAreaTimeBarData(
			int periods,
			int frequency, final long currencyId)
	{
		// Built from the most recent period backwards, then reversed so that the oldest period
		// comes first.
		List<CategoryPieDataParameters> periodParams =
				new ArrayList<CategoryPieDataParameters>();
		ArrayList<String> xVals = new ArrayList<String>();
		
		// Create date parameters for each period:
	
		Calendar calendar = Calendar.getInstance();
		// Both the calendar and the label format use UTC so that the period borders and labels
		// match the UTC day boundaries used by PeriodParameters.
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		SimpleDateFormat labelFormat = new SimpleDateFormat();
		labelFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	
		switch (frequency)
		{
			// Each daily period is a single day: the first one takes the end date of the
			// latest-7-days period and is cut down to that one day.
			case FREQ_DAILY:
			{
				{
					CategoryPieDataParameters parameters = new CategoryPieDataParameters();
					parameters.currencyId = currencyId;
					parameters.setPeriod(PeriodParameters.PERIOD_LATEST_7_DAYS);
					// getEndDate() triggers obtainActualDates, which fills both dates; the start
					// is then replaced by the day border of the end date.
					parameters.startDate =
							Util.roundJavaDateToDayBorder(parameters.getEndDate(), -1);
					// Returns at once because both dates are already set, so the one-day start
					// chosen above is kept.
					parameters.obtainActualDates();
					periodParams.add(parameters);
				}
				
				// Create date parameters for other periods:
				while (periodParams.size() < periods)
				{
					CategoryPieDataParameters cur =
							periodParams.get(periodParams.size() - 1);
					CategoryPieDataParameters prev =
							new CategoryPieDataParameters();
					prev.currencyId = currencyId;
					// Each earlier period ends 1 ms before the later one starts, so consecutive
					// periods never overlap and leave no gap.
					prev.endDate = new Date(cur.getStartDate().getTime() - 1);
					prev.startDate =
							Util.roundJavaDateToDayBorder(prev.getEndDate(), -1);
					periodParams.add(prev);
				}
				
				// Prepare label text:
				labelFormat.applyPattern("dd MMM");
				for (CategoryPieDataParameters e : periodParams)
				{
					// Labels are taken from the end date, which is already set for every period in
					// this list.
					xVals.add(labelFormat.format(e.endDate));
				}
				
				break;
			}
			
			case FREQ_MONTHLY:
			{
				{
					CategoryPieDataParameters parameters = new CategoryPieDataParameters();
					parameters.currencyId = currencyId;
					parameters.setPeriod(PeriodParameters.PERIOD_LATEST_MONTH);
					// Fixes the latest month's dates now; the earlier months are derived from its
					// start date.
					parameters.obtainActualDates();
					periodParams.add(parameters);
				}
				
				// Create date parameters for other periods:
				while (periodParams.size() < periods)
				{
					CategoryPieDataParameters cur =
							periodParams.get(periodParams.size() - 1);
					CategoryPieDataParameters prev =
							new CategoryPieDataParameters();
					prev.currencyId = currencyId;
					prev.endDate = new Date(cur.getStartDate().getTime() - 1);
					// Example: end 31 Mar 23:59:59.999 moves to 1 Mar, back one day gives
					// 28 Feb 23:59:59.999, and +1 ms gives a start of 1 Mar 00:00.
					calendar.setTime(prev.endDate);
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					calendar.add(Calendar.MILLISECOND, 1);
					prev.startDate = calendar.getTime();
					periodParams.add(prev);
				}
				
				// Prepare label text:
				labelFormat.applyPattern("MMM''yy");
				for (CategoryPieDataParameters p : periodParams)
				{
					xVals.add(labelFormat.format(p.endDate));
				}
				
				break;
			}
			
			case FREQ_YEARLY:
			{
				{
					CategoryPieDataParameters parameters = new CategoryPieDataParameters();
					parameters.currencyId = currencyId;
					parameters.setPeriod(PeriodParameters.PERIOD_LATEST_YEAR);
					// The dates are not computed here; the first getStartDate() call in the loop
					// below computes them lazily.
					periodParams.add(parameters);
				}
				
				// Create date parameters for other periods:
				while (periodParams.size() < periods)
				{
					CategoryPieDataParameters cur =
							periodParams.get(periodParams.size() - 1);
					CategoryPieDataParameters prev =
							new CategoryPieDataParameters();
					prev.currencyId = currencyId;
					// Example: a start of 1 Jan 00:00 gives an end of 31 Dec 23:59:59.999 of the
					// previous year; going back one year and adding 1 ms gives a start of 1 Jan
					// 00:00 of that year.
					prev.endDate = new Date(cur.getStartDate().getTime() - 1);
					calendar.setTime(prev.endDate);
					calendar.add(Calendar.YEAR, -1);
					calendar.add(Calendar.MILLISECOND, 1);
					prev.startDate = calendar.getTime();
					periodParams.add(prev);
				}
				
				// Prepare label text:
				labelFormat.applyPattern("yyyy");
				for (CategoryPieDataParameters p : periodParams)
				{
					xVals.add(labelFormat.format(p.endDate));
				}
				
				break;
			}
		}
		
		
		// Reverse lists, 
		// so that current period comes after the previous one.
		// (xAxis starts from the left):
	
		Collections.reverse(periodParams);
		Collections.reverse(xVals);
	
		// Prepare data:
		
		List categories = new ArrayList(); // list of Long category IDs
		Map categoriesAmounts = new HashMap(); // key: Long category ID, value: Map, where key: CategoryPieDataParameters, value: Float amount
	
		// Fills categories sorted by total amount with small ones merged into -2, and fills
		// categoriesAmounts with one map of period to amount for each category.
		boolean allCurrenciesConverted = collectBarCategoryTotals(periodParams, categories, categoriesAmounts);
	
		// Reversed so that the stack order runs from the smallest total to the largest; a merged
		// "Others" entry, last after sorting, moves to the front.
		Collections.reverse(categories);
		
		// Prepare category entries
	
		ArrayList<BarEntry> values = new ArrayList<BarEntry>();
		
		// For each period:
		for (int i = 0; i < periodParams.size(); ++i)
		{
			CategoryPieDataParameters parameters =
					periodParams.get(i);
			
			// One value per category in the same order as categories; a category with no amount in
			// this period keeps 0. The inner maps are keyed by the same parameter objects, and
			// neither parameter class overrides equals, so lookups match by identity.
			float[] measures = new float[categories.size()];
			// For each category:
	    for (int j = 0; j < measures.length; ++j)
	    {
	    	// Get measure for current period:
	    	Float measure =
	    			((Map<CategoryPieDataParameters, Float>)
	    					categoriesAmounts.get(categories.get(j)))
	    			.get(parameters);
	    	
	    	if (measure != null)
	    	{
	    		// Non-null value
	    		measures[j] = measure;
	    	}
	    }
	    
	    // The x index i matches the position of the period's label in xVals.
	    BarEntry entry = new BarEntry(measures, i);
	    values.add(entry);
		}
		
	
		// Prepare measure sets - place them in stack chart:
		
		BarDataSet set1 = new BarDataSet(values, null);
		
		// The arrays are sized at least 1 so that the data set never gets empty arrays; with no
		// categories, slot 0 keeps a null name and color 0.
		int categoryColors[] = new int[categories.size() > 0 ? categories.size() : 1];
		String categoryNames[] = new String[categories.size() > 0 ? categories.size() : 1];
		for (int i = 0; i < categories.size(); ++i)
		{
			Long categoryId = (Long) categories.get(i);
			Category category = Category.getCategoryById(categoryId);
			
			if (category != null)
			{
				categoryNames[i] = category.name;
				categoryColors[i] = category.getColor();
			}
			else
			{
				if (categoryId == -2)
				{
					categoryNames[i] = "Прочие";
					categoryColors[i] = Category.greyColor2;
				}
				else
				{
					// No category assigned
					categoryNames[i] = "Без категории";
					categoryColors[i] = Category.greyColor;
				}
			}
			
			if (categoryNames[i].length() > 10)
			{
				categoryNames[i] = categoryNames[i].substring(0, 9) + "...";
			}
		}
		// Stack labels and colors are indexed like the values inside each BarEntry.
		set1.setStackLabels(categoryNames);
		set1.setColors(categoryColors);
		
		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		dataSets.add(set1);
		
	
		// Create bar data and return
		
		return new Pair(new BarData(xVals, dataSets), allCurrenciesConverted);
	}


	/**
	 * Collects measure data for each category in each period.
	 * Small categories are united into "Others".
	 * <p>
	 * Sorts the categories by their total sum.
	 * <p>
	 * Creates 2 structures of the data:
	 * <li>
	 * categories list - list of Long category IDs
	 * <li>
	 * categoriesAmounts - contains data for each category:
	 * key: Long category ID,
	 * value: Map,
	 * where key: {@link CategoryPieDataParameters},
	 * value: Float amount.
	 * 
	 * @return Boolean: all currencies converted.
	 */
	private static boolean collectBarCategoryTotals(
			List periodParams,
			List categories, Map categoriesAmounts)
	{
		boolean allCurrenciesConverted = true;
		
		for (Iterator it = periodParams.iterator(); it.hasNext();)
		{
			// Current period parameters
			CategoryPieDataParameters parameters = (CategoryPieDataParameters)it.next();
			
			// A fresh map for each period, so amounts from different periods never add up before
			// being stored under that period's key.
			Map measures = new HashMap();
			// Accumulate category sums:
			accumulateCategorySums(parameters, measures);
			
			// Convert measures to required currency:
			if (!accumulateConvertedSums(parameters, measures))
			{
				allCurrenciesConverted = false;
			}
	
			// Data structure contains arrays for each category with each period.
			for (Iterator mit = measures.entrySet().iterator(); mit.hasNext();)
			{
				Map.Entry e = (Map.Entry)mit.next();
				
				// Categories are appended in the order they are first seen; the sort below puts
				// them into their final order.
				if (!categoriesAmounts.containsKey(e.getKey()))
				{
					categoriesAmounts.put((Long)e.getKey(), new HashMap());
					categories.add((Long)e.getKey());
				}
				((Map)categoriesAmounts.get(e.getKey())).put(parameters, e.getValue());
			}
		}
		
		if (!categoriesAmounts.isEmpty())
		{
			// Sort categories:
			{
				// A category's total over all periods decides its place; the sort is largest
				// first, like the pie.
				final Map categoriesTotalAmounts = new HashMap();
	
				for (Iterator cit = categories.iterator(); cit.hasNext();)
				{
					Long category = (Long)cit.next();
					float totalAmount = 0f;
					
					for (Iterator pit = ((Map)categoriesAmounts.get(category)).entrySet().iterator(); pit.hasNext();)
					{
						Map.Entry pe = (Map.Entry)pit.next();
						totalAmount += (Float)pe.getValue();
					}
					categoriesTotalAmounts.put(category, totalAmount);
				}
				Collections.sort(categories, new Comparator()
				{
					@Override
					public final int compare(Object a, Object b)
					{	
						float diff = (Float)categoriesTotalAmounts.get(a) - (Float)categoriesTotalAmounts.get(b);
						return diff > 0 ? -1 : diff < 0 ? 1 : 0;
					}
				});
			}
			
			// Join smaller categories into an "Other" category.
	
			// Max sum of a period's column:
	  	float maxSum = 0;
			// The tallest bar, i.e. the largest per-period sum over all categories, is the scale
			// used for both thresholds below.
			for (Iterator pit = periodParams.iterator(); pit.hasNext();)
			{
				// Current period parameters
				CategoryPieDataParameters pParameters = (CategoryPieDataParameters)pit.next();
				
				float periodSum = 0;
				
				for (Iterator cit = categories.iterator(); cit.hasNext();)
				{
					Long category = (Long)cit.next();
					Float measure = (Float)
						((Map)categoriesAmounts.get(category)).get(pParameters);
					
					if (measure != null)
						periodSum += measure;
				}
				if (periodSum > maxSum)
					maxSum = periodSum;
			}
			
			final float TINY_CATEGORY_RATIO = 0.1f;
			final float OTHER_CATEGORY_RATIO = 0.25f;
			// Example: a tallest bar of 200 gives 20 as the amount a category must reach in some
			// period to stay separate, and 50 as the limit for the merged "Others".
			final float minCategoryAmount = maxSum * TINY_CATEGORY_RATIO;
			final float otherCategoryAmount = maxSum * OTHER_CATEGORY_RATIO;
			
			// Skipped when all amounts are zero, so a chart with only empty periods keeps its
			// categories as they are.
			if (minCategoryAmount > 0)
			{
				// Walks from the smallest category upward and stops at index 1, so the largest
				// category is never merged. After each merge the category being checked is always
				// the one just before the last entry.
				int i = categories.size() - 1;
				while (i > 0)
				{
					// Take next category
					final Long category = (Long)categories.get(i);
					
					boolean keepSeparate = false;
					
					// Check if taking the category would take a bar stack portion less than 1/10:
					for (Iterator pit = ((Map)categoriesAmounts.get(category)).entrySet().iterator(); pit.hasNext();)
					{
						Map.Entry pe = (Map.Entry)pit.next();
						// One period where the category reaches the threshold is enough to keep it
						// and every larger category separate.
						if ((Float)pe.getValue() >= minCategoryAmount)
						{
							keepSeparate = true;
							break;
						}
						else
						{
							// Joined with the last category,
							// it must stay below 1/4 of the stack:
							if (i < categories.size() - 1)
							{
								// Compares with whatever is currently last, i.e. the merged
								// "Others" or the smallest category. A period where that category
								// has no amount is not checked against the limit.
								final Long otherCategory = (Long)categories.get(
										categories.size() - 1);
								
								Float amount = (Float)
									((Map)categoriesAmounts.get(otherCategory)).get(
										pe.getKey());
								
								if (amount != null && (Float)pe.getValue() + amount >= otherCategoryAmount)
								{
									keepSeparate = true;
									break;
								}
							}
						}
					}
					
					// Categories are sorted by total, so the walk ends at the first category that
					// must stay separate.
					if (keepSeparate)
						break;

					
					// On the first step i is the last index and nothing is merged; the smallest
					// category waits to be joined by the next one.
					if (i < categories.size() - 1)
					{
						// Merge into "other".
						// If "other" category does not exist, the current becomes it.
						
						{
							// For each period, the merged amount is the sum of the two categories;
							// a period where both are absent gets no entry, so it still reads as 0
							// later.
							Map otherCategoryData = new HashMap();
							
							// Use one "other" category
							
							final Long otherCategory = (Long)categories.get(
									categories.size() - 1);
							
							// Consider each period:
							for (Iterator pit = periodParams.iterator(); pit.hasNext();)
							{
								// Current period parameters
								CategoryPieDataParameters pParameters = (CategoryPieDataParameters)pit.next();
								
								Float amount1 = (Float)
									((Map)categoriesAmounts.get(category)).get(pParameters);
								Float amount2 = (Float)
									((Map)categoriesAmounts.get(otherCategory)).get(pParameters);
								
								if (amount1 == null && amount2 == null)
									continue;
								
								float amount = 0;
								if (amount1 != null)
									amount += amount1;
								if (amount2 != null)
									amount += amount2;
								
								otherCategoryData.put(pParameters, amount);
							}
							
							// Remove previous categories and add new "Other":
							categoriesAmounts.remove(otherCategory);
							categoriesAmounts.remove(category);
							categoriesAmounts.put((long)-2, otherCategoryData);
							
							// Removes the last two entries (the old "Others" or smallest category,
							// and the category at i) and appends -2, so the list shrinks by one
							// and -2 now sits at index i.
							categories.remove(categories.size() - 1);
							categories.remove(categories.size() - 1);
							categories.add((long)-2);
						}
						
					}
					
					// After a merge the next category to check is again just before the last
					// entry.
					--i;
				}
			}
		}
		
		return allCurrenciesConverted;
	}

/**
 * Holds a period choice and its lazily computed borders; start and end stay null until
 * obtainActualDates runs, which happens on the first call to a date getter.
 */
public static class PeriodParameters
  implements Serializable
{
  /**
   * One of the PERIOD_ constants below; obtainActualDates and getPeriodName use it as a switch
   * value.
   */
  public int period;

  protected Date startDate;

  protected Date endDate;

  /**
   * Latest and earliest receipt dates found by the last date computation; both stay null when the
   * receipt table is empty.
   */
  protected Date latestDbDate;

  protected Date smallestDbDate;

  /**
   * End of the current day as given by Util.getCurLocalTZIndependentDate(1); used when there is no
   * data, and to decide whether a period has already ended.
   */
  protected Date todayEnd;

  /**
   * Calculates start and end dates of the period
   * from the receipt dates stored in DB.
   */
  protected void obtainActualDates()
  {
    // Dates set directly by a caller, or from an earlier run, are kept; setPeriod clears them when
    // the period changes.
    if ((this.startDate != null) && (this.endDate != null)) {
      return;
    }
    this.latestDbDate = null;
    this.smallestDbDate = null;
    this.todayEnd = Util.getCurLocalTZIndependentDate(1);

    SQLiteDatabase db = DBHelper.getInstance(BraroRexApp.mContext).getReadableDatabase();
    // The earliest date is only queried when the latest exists, so smallestDbDate is non-null
    // exactly when there are receipts.
    Cursor cursor = db.rawQuery("SELECT MAX(receipt_date) FROM receipt", null);
    try
    {
      if (cursor.moveToNext() && !cursor.isNull(0)) {
        this.latestDbDate = Util.convertSQLiteDateToJava(cursor.getLong(0));
      }
    }
    finally
    {
      cursor.close();
    }
    if (this.latestDbDate != null)
    {
      cursor = db.rawQuery("SELECT MIN(receipt_date) FROM receipt", null);
      try
      {
        if (cursor.moveToNext()) {
          this.smallestDbDate = Util.convertSQLiteDateToJava(cursor.getLong(0));
        }
      }
      finally
      {
        cursor.close();
      }
    }
    // Period ends are anchored to the newest receipt rather than today, so calendar periods show
    // the last month or year that has data.
    Date baseDate = this.latestDbDate != null ? this.latestDbDate : this.todayEnd;
    switch (this.period)
    {
    case 0:
    case 1:
    case 2:
    case 3:
    case 7:
      this.endDate = baseDate;
      break;
    // The latest-N-days periods end today, or at the newest receipt when that lies after today.
    case 4:
    case 5:
    case 6:
      // Latest days end today, unless there is data beyond today
      if (baseDate.compareTo(this.todayEnd) > 0)
        this.endDate = baseDate;
      else
        this.endDate = this.todayEnd;
      break;
    }


    // The numeric Calendar fields below are HOUR_OF_DAY (11), MINUTE (12), SECOND (13),
    // MILLISECOND (14), DAY_OF_MONTH (5), MONTH (2) and YEAR (1); the end is set to 23:59:59.999
    // UTC of its day.
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
    calendar.setTime(this.endDate);

    // End of the day
    calendar.set(11, 23);
    calendar.set(12, 59);
    calendar.set(13, 59);
    calendar.set(14, 999);

    switch (this.period)
    {
    // Previous month steps back one month and falls through to the end-of-month step. From 31 Mar
    // the step back gives 28 Feb in a non-leap year, which is already the last day.
    case 1:
      calendar.add(2, -1);
    case 0:
      calendar.set(5, calendar.getActualMaximum(5));
      break;
    // Previous year steps back one year and falls through to setting the date to 31 Dec of that
    // year.
    case 3:
      calendar.add(1, -1);
    case 2:
      calendar.set(2, calendar.getActualMaximum(2));
      calendar.set(5, calendar.getActualMaximum(5));
      break;
    }

    this.endDate = calendar.getTime();


    // The start is derived from the end now held in the calendar; going back a day and then adding
    // 1 ms turns 23:59:59.999 into 00:00 of the following day.
    switch (this.period)
    {
    case 0:
    case 1:
      // For months: day 1, back one day, plus 1 ms gives 00:00 on day 1 of the end date's month.
      calendar.set(5, 1);
      calendar.add(5, -1);
      calendar.add(14, 1);
      break;
    case 2:
    case 3:
      // For years: 1 Jan, back one day, plus 1 ms gives 00:00 on 1 Jan of the end date's year.
      calendar.set(2, 0);
      calendar.set(5, 1);
      calendar.add(5, -1);
      calendar.add(14, 1);
      break;
    // Example: an end of 10 Mar 23:59:59.999 minus 7 days plus 1 ms gives 4 Mar 00:00, i.e. seven
    // whole days from 4 to 10 Mar.
    case 4:
      calendar.add(5, -7);
      calendar.add(14, 1);
      break;
    case 5:
      calendar.add(5, -30);
      calendar.add(14, 1);
      break;
    case 6:
      calendar.add(5, -365);
      calendar.add(14, 1);
      break;
    // All time starts at the earliest receipt's own timestamp; with no data the period collapses
    // to its end date.
    case 7:
      if (this.latestDbDate != null)
        calendar.setTime(this.smallestDbDate);
      else
        calendar.setTime(this.endDate);
      break;
    }

    this.startDate = calendar.getTime();
  }

  public static final int PERIOD_LATEST_MONTH = 0;

  public static final int PERIOD_PREVIOUS_MONTH = 1;

  public static final int PERIOD_LATEST_YEAR = 2;

  public static final int PERIOD_PREVIOUS_YEAR = 3;

  public static final int PERIOD_LATEST_7_DAYS = 4;

  public static final int PERIOD_LATEST_30_DAYS = 5;

  public static final int PERIOD_LATEST_365_DAYS = 6;

  public static final int PERIOD_ALL_TIME = 7;

  /**
   * For calendar periods the localized string is used as a date pattern applied to the end date;
   * the other periods use it as fixed text. An unknown period returns null.
   */
  public String getPeriodName()
  {
    String str = null;
    String[] periodsNames = BraroRexApp.mContext.getResources().getStringArray(R.array.periods_localized);
    SimpleDateFormat formatter = new SimpleDateFormat();
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

    switch (this.period)
    {


    case 0:
    case 1:
    case 2:
    case 3:
      formatter.applyPattern(periodsNames[this.period]);
      str = formatter.format(getEndDate());
      break;
    case 4:
    case 5:
    case 6:
    case 7:
      str = periodsNames[this.period];
    }


    return str;
  }

  public int getPeriod()
  {
    return this.period;
  }

  /**
   * Setting the same period keeps the cached dates; a new period clears both so that the next
   * getter call recomputes them.
   */
  public void setPeriod(int period)
  {
    if (period != this.period)
    {
      this.startDate = null;
      this.endDate = null;
    }
    this.period = period;
  }

  protected static final long MILLIS_IN_DAY = 86400000L;

  /**
   * Getters compute dates lazily, so the first call may run two database queries.
   */
  public Date getStartDate()
  {
    if (this.startDate == null) {
      obtainActualDates();
    }
    return this.startDate;
  }

  public Date getEndDate()
  {
    if (this.endDate == null) {
      obtainActualDates();
    }
    return this.endDate;
  }
}

/**
 * Adds to the period the view currency and the averaging mode; calcAvgDivider and the name method
 * must agree on when a monthly average applies.
 */
public static class CategoryPieDataParameters
extends PeriodParameters
{
	// Aggregated measure:
	
	public int measure =			MEASURE_SUM;
	
	/**
	 * Default value.
	 */
	public static final int MEASURE_SUM =						0;
	
	public static final int MEASURE_PER_DAY =				1;

	public static final int MEASURE_PER_MONTH =			2;
	

	// View currency:
	
	public long currencyId;
	
	
	public String getPeriodAndMeasureName()
	{
		String result = null;
		String[] periodNames =
			BraroRexApp.mContext.getResources().getStringArray(R.array.periods_localized);
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		switch (period)
		{
			// Periods that obtain actual parameters, 
			// based on current date and the latest record in DB.
		
			case PERIOD_LATEST_MONTH:
			case PERIOD_PREVIOUS_MONTH:
			case PERIOD_LATEST_YEAR:
			case PERIOD_PREVIOUS_YEAR:
				sdf.applyPattern(periodNames[period]);
				result = sdf.format(getEndDate());
				break;

			case PERIOD_LATEST_7_DAYS:
			case PERIOD_LATEST_30_DAYS:
			case PERIOD_LATEST_365_DAYS:
			case PERIOD_ALL_TIME:
				result = periodNames[period];
		}
		
		// The per-month suffix is added only when isMonthlyAvailable holds, matching
		// calcAvgDivider, which also falls back to plain sums in that case.
		if (measure == MEASURE_PER_DAY)
		{
			result += ": средние в день";
		}
		else if (measure == MEASURE_PER_MONTH)
		{
			if (isMonthlyAvailable())
				result += ": средние в месяц";
		}
		return result;
	}
	
	/**
	 * Checks if there is enough period 
	 * to have monthly average data.
	 * The threshold is 30 days.
	 */
	private boolean isMonthlyAvailable()
	{
		obtainActualDates();
		
		Date effectiveDateStart = startDate;
		Date effectiveDateEnd = endDate;
		
		// With no receipts the span is zero, so monthly averages are never offered; otherwise the
		// start is moved forward to the first receipt.
		if (smallestDbDate == null)
		{
			effectiveDateStart = effectiveDateEnd;
		}
		else if (effectiveDateStart.getTime() < smallestDbDate.getTime())
		{
			effectiveDateStart = smallestDbDate;
		}
		
		switch (period)
		{
			// For the current year the range ends at the newest receipt once the year's end lies
			// after today; a past year is used in full.
			case PERIOD_LATEST_YEAR:
				if (latestDbDate != null && todayEnd.getTime() < endDate.getTime())
					effectiveDateEnd = latestDbDate;
				break;
				
			case PERIOD_PREVIOUS_YEAR:
				break;
				
			// Rolling 365 days and all time end at the newest receipt.
			case PERIOD_LATEST_365_DAYS:
			case PERIOD_ALL_TIME:
				if (latestDbDate != null)
					effectiveDateEnd = latestDbDate;
				else
					effectiveDateEnd = effectiveDateStart;
				break;
				
			// Month and 7- or 30-day periods get a zero span, so they never offer monthly
			// averages.
			default:
				effectiveDateEnd = effectiveDateStart;
				break;
		}
		
    // Whole days by integer division; example: a start of 1 Jan and a newest receipt on 15 Feb
    // give 45 days, which passes the 30-day threshold.
    long daysAvailable =
        (effectiveDateEnd.getTime() - effectiveDateStart.getTime()) / MILLIS_IN_DAY;
		return daysAvailable >= 30;
	}
	
	/**
	 * Returns the value the pie amounts are divided by: 1 for plain sums, the number of days for
	 * per-day averages, or a fractional month count for per-month averages.
	 */
	public float calcAvgDivider()
	{
		float result = 1;
		obtainActualDates();
		
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Date effectiveDateStart = null;
		Date effectiveDateEnd = null;
		
		switch (period)
		{
			// The start is moved forward to the day of the first receipt so that days with no
			// possible data do not lower the average.
			case PERIOD_PREVIOUS_MONTH:
			case PERIOD_PREVIOUS_YEAR:
			case PERIOD_LATEST_7_DAYS:
			case PERIOD_LATEST_30_DAYS:
			case PERIOD_LATEST_365_DAYS:
				effectiveDateStart = startDate;
				if (smallestDbDate != null &&
        	effectiveDateStart.getTime() < smallestDbDate.getTime())
					effectiveDateStart =
        	Util.roundJavaDateToDayBorder(smallestDbDate, -1);
				effectiveDateEnd =  endDate;
				break;
				
			case PERIOD_ALL_TIME:
				effectiveDateStart = startDate;
				effectiveDateEnd = endDate;
				break;
				
			// For the current month or year the end is the newest receipt's day; once today is
			// past the period end the full period is used instead.
			case PERIOD_LATEST_MONTH:
			case PERIOD_LATEST_YEAR:
				effectiveDateStart = startDate;
				
				if (smallestDbDate != null &&
        	effectiveDateStart.getTime() < smallestDbDate.getTime())
					effectiveDateStart =
        	Util.roundJavaDateToDayBorder(smallestDbDate, -1);
				
				effectiveDateEnd = endDate;
				if (latestDbDate != null)
					effectiveDateEnd = Util.roundJavaDateToDayBorder(latestDbDate, +1);
				if (todayEnd.getTime() > endDate.getTime())
					effectiveDateEnd = endDate;
				break;
		}
		
		// The difference is divided as whole milliseconds before floor; example: 4 Mar 00:00 to 10
		// Mar 23:59:59.999 is just under 7 days, giving 6, plus 1 is 7.
		if (measure == MEASURE_PER_DAY)
		{
			result =
				1 + (float) Math.floor(
				(effectiveDateEnd.getTime() - effectiveDateStart.getTime())
				/
        MILLIS_IN_DAY);
		}
		else if (measure == MEASURE_PER_MONTH)
		{
			// Without 30 days of data the divider stays 1, so amounts are shown as totals, and
			// getPeriodAndMeasureName adds no suffix either.
			if (isMonthlyAvailable())
			{
				int numDaysInPeriod = 1 + (int) Math.floor(
          (effectiveDateEnd.getTime() - effectiveDateStart.getTime())
          /
          MILLIS_IN_DAY);
				// Extends the range to whole calendar months: first day of the start's month and
				// last day of the end's month, each keeping its time of day.
				calendar.setTime(effectiveDateStart);
				calendar.set(Calendar.DAY_OF_MONTH, calendar.getMinimum(Calendar.DAY_OF_MONTH));
				Date firstMonthStart = calendar.getTime();
				int monthMonthsStart = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
				calendar.setTime(effectiveDateEnd);
				calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
				Date lastMonthEnd = calendar.getTime();
				int monthMonthsEnd = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
				int lastMonthDays = 1 + (int) Math.floor(
          (lastMonthEnd.getTime() - firstMonthStart.getTime())
          /
          MILLIS_IN_DAY);
				// Days covered divided by the days of the whole months spanned, times the number
				// of months. Example: 15 Jan to 14 Mar gives 59 days out of 90 over 3 months, so
				// 59 / 90 * 3 ≈ 1.97.
				result = numDaysInPeriod / (float)lastMonthDays * (1 + monthMonthsEnd - monthMonthsStart);
			}
		}
		return result;
	}
}
}
