package com.brarorex.app;

import android.text.Editable;

final class ReceiptEditCommonFragment$ItemsListAdapterForReceipt$6 extends SimpleTextWatcher {
  final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

  ReceiptEditCommonFragment$ItemsListAdapterForReceipt$6(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter) {
    super();
    this.adapter = adapter;
  }

  @Override
  public final void afterTextChanged(Editable s) {
    // Stores every change, including the setText during a header bind, which writes the shown
    // value back. No listeners are notified.
    this.adapter.fragment.getReceipt().mSeller = s.toString();
  }
}
