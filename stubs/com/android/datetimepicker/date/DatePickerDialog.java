// Stand-in for com.android.datetimepicker's DatePickerDialog: a support DialogFragment around the
// framework DatePicker, opened at the given date (month zero-based); OK hands the picked date to
// the listener.
package com.android.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putIntArray("date", new int[] { year, monthOfYear, dayOfMonth });
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] date = getArguments().getIntArray("date");
        // Unlike the library, which draws its own month and year picker views, this stub puts the
        // framework DatePicker in a plain AlertDialog.
        final DatePicker picker = new DatePicker(getActivity());
        picker.init(date[0], date[1], date[2], null);
        return new AlertDialog.Builder(getActivity()).setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null)
                            listener.onDateSet(DatePickerDialog.this, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();
    }
}
