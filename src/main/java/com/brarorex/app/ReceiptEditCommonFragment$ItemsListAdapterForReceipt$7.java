package com.brarorex.app;

import android.text.Editable;

final class ReceiptEditCommonFragment$ItemsListAdapterForReceipt$7 extends SimpleTextWatcher {
  final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

  ReceiptEditCommonFragment$ItemsListAdapterForReceipt$7(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter) {
    super();
    this.adapter = adapter;
  }

  @Override
  public final void afterTextChanged(Editable s) {
    // Stores every change, including the setText during a header bind. No listeners are notified.
    this.adapter.fragment.getReceipt().mAddress = s.toString();
  }
}
