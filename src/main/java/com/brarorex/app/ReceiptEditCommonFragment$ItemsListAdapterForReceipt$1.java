package com.brarorex.app;

import android.content.Intent;
import android.view.View;

/**
 * Header category button. It sends only the receipt id and uses request code 5, like the per-item
 * button.
 */
final class ReceiptEditCommonFragment$ItemsListAdapterForReceipt$1 implements View.OnClickListener {
  final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

  ReceiptEditCommonFragment$ItemsListAdapterForReceipt$1(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter) {
    this.adapter = adapter;
  }

  @Override
  public final void onClick(View v) {
    Intent intent = new Intent(adapter.fragment.getActivity(), CategorySelectorActivity.class);
    intent.putExtra("com.brarorex.app.RECEIPT_UUID", adapter.fragment.getReceipt().receiptId);
    adapter.fragment.getActivity().startActivityForResult(intent, 5);
  }
}
