/*
 * Shows a system date picker set to a given date and passes the chosen date to a listener.
 * newInstance keeps the date both in a field and as a millisecond argument, so onCreateDialog can
 * rebuild it from the arguments when the field is empty. The date must be non-null because getTime
 * is called on it.
 */
package com.brarorex.app;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment
{

    private static final String ARG_DATE = "date";

    private Date date;
    private DatePickerDialog.OnDateSetListener dateSetListener;

    public DatePickerDialogFragment()
    {
    }

    public static DatePickerDialogFragment newInstance(Date date, DatePickerDialog.OnDateSetListener dateSetListener)
    {
        DatePickerDialogFragment f = new DatePickerDialogFragment();
        f.dateSetListener = dateSetListener;
        f.date = date;
        Bundle args = new Bundle();
        args.putLong(ARG_DATE, date.getTime());
        f.setArguments(args);
        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (date == null)
        {
            date = new Date(getArguments().getLong(ARG_DATE));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so it is passed
        // unchanged.
        return new DatePickerDialog(getActivity(), dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }
}
