package com.brarorex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/**
 * Row 0 is the header and row size + 1 is the add button, so neither opens the editor. Item rows
 * map to mItems[position - 1].
 */
final class ReceiptEditCommonFragment$1 implements AdapterView.OnItemClickListener {
  final ReceiptEditCommonFragment fragment;

  ReceiptEditCommonFragment$1(ReceiptEditCommonFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long id) {
    if (position != 0 && position != this.fragment.getReceipt().mItems.size() + 1) {
      Intent intent = new Intent(this.fragment.getActivity(), EditRecognizedItemActivity.class);
      Bundle args = new Bundle();
      ReceiptInfo.Item item = (ReceiptInfo.Item)this.fragment.getReceipt().mItems.get(position - 1);
      args.putSerializable("com.brarorex.app.RECEIPT_ITEM_UUID", item.itemId);
      args.putSerializable("com.brarorex.app.RECEIPT_UUID", this.fragment.getReceipt().receiptId);
      intent.putExtras(args);
      // Started through the activity, so the result for code 11 goes to the activity, not this
      // fragment.
      this.fragment.getActivity().startActivityForResult(intent, 11);
    }
  }
}
