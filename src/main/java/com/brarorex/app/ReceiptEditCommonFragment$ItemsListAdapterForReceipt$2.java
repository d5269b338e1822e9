package com.brarorex.app;

import android.support.v7.widget.PopupMenu;
import android.view.View;

final class ReceiptEditCommonFragment$ItemsListAdapterForReceipt$2 implements View.OnClickListener {
  final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

  ReceiptEditCommonFragment$ItemsListAdapterForReceipt$2(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter) {
    this.adapter = adapter;
  }

  @Override
  public final void onClick(View view) {
    // A new popup and listener are built on each click, anchored to the header menu button.
    PopupMenu popup = new PopupMenu(this.adapter.fragment.getActivity(), view);
    popup.inflate(R.menu.popup_card);
    popup.setOnMenuItemClickListener(new ReceiptEditCommonFragment$ItemsListAdapterForReceipt$2$1(this));
    popup.show();
  }
}
