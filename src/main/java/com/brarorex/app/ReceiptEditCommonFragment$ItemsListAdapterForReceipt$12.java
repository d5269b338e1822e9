package com.brarorex.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

final class ReceiptEditCommonFragment$ItemsListAdapterForReceipt$12 implements AdapterView.OnItemSelectedListener {
  final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;
  private final ArrayAdapter currencyAdapter;

  ReceiptEditCommonFragment$ItemsListAdapterForReceipt$12(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter, ArrayAdapter currencyAdapter) {
    this.adapter = adapter;
    this.currencyAdapter = currencyAdapter;
  }

  @Override
  public final void onItemSelected(AdapterView parent, View view, int position, long id) {
    // The code is written straight to the receipt and no listeners are notified. Binding the
    // spinner's selection can also fire this, which stores the code that is shown.
    this.adapter.fragment.getReceipt().mCurrencyCode3 = (String)this.currencyAdapter.getItem(position);
  }

  @Override
  public final void onNothingSelected(AdapterView parent) {}
}
