package com.brarorex.app.analysis;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.R;
import com.brarorex.app.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AnalyticDataProvider$CategoryPieDataParameters
extends AnalyticDataProvider$PeriodParameters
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
	
	
	/**
	 * Names come from periods_localized indexed by period number, so the array order must follow
	 * the PERIOD_ constants. For month and year periods the entry is a date pattern applied to the
	 * end date.
	 */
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
		
		if (measure == MEASURE_PER_DAY)
		{
			result += ": средние в день";
		}
		else if (measure == MEASURE_PER_MONTH)
		{
			// The monthly suffix is added only when at least 30 days of data are covered.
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
		
		// No receipts gives zero available days, so monthly averages are not offered.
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
			case PERIOD_LATEST_YEAR:
				if (latestDbDate != null && todayEnd.getTime() < endDate.getTime())
					effectiveDateEnd = latestDbDate;
				break;
				
			case PERIOD_PREVIOUS_YEAR:
				break;
				
			case PERIOD_LATEST_365_DAYS:
			case PERIOD_ALL_TIME:
				if (latestDbDate != null)
					effectiveDateEnd = latestDbDate;
				else
					effectiveDateEnd = effectiveDateStart;
				break;
				
			default:
				effectiveDateEnd = effectiveDateStart;
				break;
		}
		
    long daysAvailable =
        (effectiveDateEnd.getTime() - effectiveDateStart.getTime()) / MILLIS_IN_DAY;
		return daysAvailable >= 30;
	}
	
	public float calcAvgDivider()
	{
		// Stays 1 for MEASURE_SUM, or when a monthly average is not available, leaving totals
		// unchanged.
		float result = 1;
		obtainActualDates();
		
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Date effectiveDateStart = null;
		Date effectiveDateEnd = null;
		
		switch (period)
		{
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
		
		if (measure == MEASURE_PER_DAY)
		{
			// Counts days inclusively: 1 Mar 00:00 to 7 Mar 23:59:59.999 is 6.99 days, floored to
			// 6, plus 1 gives 7.
			result =
				1 + (float) Math.floor(
				(effectiveDateEnd.getTime() - effectiveDateStart.getTime())
				/
        MILLIS_IN_DAY);
		}
		else if (measure == MEASURE_PER_MONTH)
		{
			if (isMonthlyAvailable())
			{
				int numDaysInPeriod = 1 + (int) Math.floor(
          (effectiveDateEnd.getTime() - effectiveDateStart.getTime())
          /
          MILLIS_IN_DAY);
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
				// The share of days covered, scaled by the calendar months touched. 15 Jan to 31
				// Mar: 76 days out of 90 in Jan to Mar, times 3 months, gives about 2.53.
				result = numDaysInPeriod / (float)lastMonthDays * (1 + monthMonthsEnd - monthMonthsStart);
			}
		}
		return result;
	}
}
