package com.brarorex.app;

import android.text.Editable;
import android.widget.Toast;

final class ReceiptEditCommonFragment$ItemsListAdapterForReceipt$10 extends SimpleTextWatcher {
  final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

  ReceiptEditCommonFragment$ItemsListAdapterForReceipt$10(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter) {
    super();
    this.adapter = adapter;
  }

  @Override
  public final void afterTextChanged(Editable s) {
    // Ignores setText during a redraw or header bind. Setting isEditingTotal also keeps
    // onValuesChanged from rebinding this field while the user types.
    if (!this.adapter.fragment.isRefreshing && !this.adapter.fragment.isEditingTotal) {
      try {
        this.adapter.fragment.isEditingTotal = true;
        this.adapter.fragment.getReceipt().setTotalToPay(s.toString());
        this.adapter.fragment.getReceipt().notifyValuesChanged();
      }
      catch (Exception e) {
    	// A rejected value only shows the exception message. The flag is still cleared in finally.
    	Toast.makeText(this.adapter.fragment.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
      }
      finally {
        this.adapter.fragment.isEditingTotal = false;
      }
    }
  }
}
