package com.brarorex.app;

import android.content.Intent;
import android.view.View;

/**
 * Per-item category button. It captures the item bound to this row, so getView sets a new listener
 * on every bind of a recycled row.
 */
final class ReceiptEditCommonFragment$ItemsListAdapterForReceipt$3 implements View.OnClickListener {
  final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;
  private final ReceiptInfo.Item item;

  ReceiptEditCommonFragment$ItemsListAdapterForReceipt$3(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter, ReceiptInfo.Item item) {
    this.adapter = adapter;
    this.item = item;
  }

  @Override
  public final void onClick(View view) {
    Intent intent = new Intent(this.adapter.fragment.getActivity(), CategorySelectorActivity.class);
    intent.putExtra("com.brarorex.app.RECEIPT_UUID", this.adapter.fragment.getReceipt().receiptId);
    intent.putExtra("com.brarorex.app.RECEIPT_ITEM_UUID", this.item.itemId);
    // Same request code 5 as the header button; only the item id extra differs.
    this.adapter.fragment.getActivity().startActivityForResult(intent, 5);
  }
}
