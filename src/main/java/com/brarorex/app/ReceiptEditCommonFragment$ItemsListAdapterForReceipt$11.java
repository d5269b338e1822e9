package com.brarorex.app;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The spinner's currency list uses the platform spinner item layout. It starts empty and getView
 * fills it on every header bind.
 */
final class ReceiptEditCommonFragment$ItemsListAdapterForReceipt$11 extends ArrayAdapter<String> {
  final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

  ReceiptEditCommonFragment$ItemsListAdapterForReceipt$11(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter, Context context) {
    super(context, android.R.layout.simple_spinner_item);
    this.adapter = adapter;
  }
}
