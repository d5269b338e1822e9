package com.brarorex.app;

import android.view.View;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

final class ReceiptEditCommonFragment$ItemsListAdapterForReceipt$5 implements View.OnClickListener {
  final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;
  private final TextView dateView;
  private final SimpleDateFormat dateFormat;

  ReceiptEditCommonFragment$ItemsListAdapterForReceipt$5(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter, TextView dateView, SimpleDateFormat dateFormat) {
    this.adapter = adapter;
    this.dateView = dateView;
    this.dateFormat = dateFormat;
  }

  @Override
  public final void onClick(View v) {
    // The calendar is in UTC to match how the header formats the date. Fields 1, 2 and 5 are YEAR,
    // MONTH (zero-based) and DAY_OF_MONTH.
    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    now.setTime(this.adapter.fragment.getReceipt().getDate());
    DatePickerDialog.newInstance(new ReceiptEditCommonFragment$ItemsListAdapterForReceipt$5$1(this, this.dateView, this.dateFormat), now.get(1), now.get(2), now.get(5)).show(this.adapter.fragment.getFragmentManager(), "selectDate");
  }
}
