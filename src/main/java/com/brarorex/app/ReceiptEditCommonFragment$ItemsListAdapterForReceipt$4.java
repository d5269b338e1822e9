package com.brarorex.app;

import android.view.View;

final class ReceiptEditCommonFragment$ItemsListAdapterForReceipt$4 implements View.OnClickListener {
  final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

  ReceiptEditCommonFragment$ItemsListAdapterForReceipt$4(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter) {
    this.adapter = adapter;
  }

  @Override
  public final void onClick(View v) {
    // Appends a blank item and redraws this adapter only. The add button moves down one row.
    this.adapter.fragment.getReceipt().mItems.add(new ReceiptInfo.Item());
    this.adapter.notifyDataSetChanged();
  }
}
