package com.brarorex.app.analysis;

import android.database.Cursor;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.R;
import com.brarorex.app.Util;
import com.brarorex.app.db.DBHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class AnalyticDataProvider$PeriodParameters
  implements Serializable
{
  public int period;

  protected Date startDate;

  protected Date endDate;

  protected Date latestDbDate;

  protected Date smallestDbDate;

  protected Date todayEnd;

  /**
   * Calculates start and end dates of the period
   * from the receipt dates stored in DB.
   */
  protected void obtainActualDates()
  {
    // Dates are computed once and then cached. setPeriod clears them, and setting both directly
    // bypasses the computation.
    if ((this.startDate != null) && (this.endDate != null)) {
      return;
    }
    this.latestDbDate = null;
    this.smallestDbDate = null;
    this.todayEnd = Util.getCurLocalTZIndependentDate(1);

    SQLiteDatabase db = DBHelper.getInstance(BraroRexApp.mContext).getReadableDatabase();
    Cursor cursor = db.rawQuery("SELECT MAX(receipt_date) FROM receipt", null);
    try
    {
      if (cursor.moveToNext()) {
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
    // Periods are anchored on the latest receipt rather than today, so "latest month" means the
    // last month that has data.
    Date baseDate = this.latestDbDate != null ? this.latestDbDate : this.todayEnd;
    switch (this.period)
    {
    // Cases follow the PERIOD_ constants: month, year and all-time use the base date. The 7, 30
    // and 365 day periods end today, or later if there are receipts dated after today.
    case 0:
    case 1:
    case 2:
    case 3:
    case 7:
      this.endDate = baseDate;
      break;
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
    // Falls through: the previous month steps back one month, then takes its last day.
    case 1:
      calendar.add(2, -1);
    case 0:
      calendar.set(5, calendar.getActualMaximum(5));
      break;
    case 3:
      calendar.add(1, -1);
    case 2:
      calendar.set(2, calendar.getActualMaximum(2));
      calendar.set(5, calendar.getActualMaximum(5));
      break;
    }

    this.endDate = calendar.getTime();


    switch (this.period)
    {
    // Example: end 31 Mar 23:59:59.999 moves to 1 Mar, back one day to the last day of February,
    // and +1 ms gives 1 Mar 00:00:00.000.
    case 0:
    case 1:
      calendar.set(5, 1);
      calendar.add(5, -1);
      calendar.add(14, 1);
      break;
    case 2:
    case 3:
      calendar.set(2, 0);
      calendar.set(5, 1);
      calendar.add(5, -1);
      calendar.add(14, 1);
      break;
    case 4:
      // End 7 Mar 23:59:59.999 gives a start of 1 Mar 00:00, covering seven whole days.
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
    case 7:
      // All-time starts exactly at the earliest receipt date, with no day rounding.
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

  public void setPeriod(int period)
  {
    // Any other period needs new dates, so the cached ones are cleared.
    if (period != this.period)
    {
      this.startDate = null;
      this.endDate = null;
    }
    this.period = period;
  }

  protected static final long MILLIS_IN_DAY = 86400000L;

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
