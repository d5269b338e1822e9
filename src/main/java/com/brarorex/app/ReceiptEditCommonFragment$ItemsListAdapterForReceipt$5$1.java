package com.brarorex.app;

import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.brarorex.math.RecognizedFeature;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

final class ReceiptEditCommonFragment$ItemsListAdapterForReceipt$5$1 implements DatePickerDialog.OnDateSetListener {
  final ReceiptEditCommonFragment$ItemsListAdapterForReceipt$5 owner;
  private final TextView dateView;
  private final SimpleDateFormat dateFormat;

  ReceiptEditCommonFragment$ItemsListAdapterForReceipt$5$1(ReceiptEditCommonFragment$ItemsListAdapterForReceipt$5 owner, TextView dateView, SimpleDateFormat dateFormat) {
    this.owner = owner;
    this.dateView = dateView;
    this.dateFormat = dateFormat;
  }

  @Override
  public final void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
    // Picking the date already stored changes nothing, so its confidence is left as it was.
    Date pickedDate = Util.getCurLocalTZIndependentDate(year, monthOfYear, dayOfMonth);
    if (!pickedDate.equals(this.owner.adapter.fragment.getReceipt().getDate())) {
      this.owner.adapter.fragment.getReceipt().setDate(pickedDate);
      // Hand confirmation makes the header bind show the date in dark grey again.
      this.owner.adapter.fragment.getReceipt().dateConfidence = RecognizedFeature.ElementRecognitionConfidence.RECOGNIZED_HAND_CONFIRMED;
      this.dateView.setTextColor(this.owner.adapter.fragment.getResources().getColor(R.color.dark_grey));
      // Formats in UTC, like the header bind, so the text shows the same day that was picked.
      this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      this.dateView.setText(this.dateFormat.format(this.owner.adapter.fragment.getReceipt().getDate()));
    }
  }
}
