package com.brarorex.app;

import android.text.Editable;
import android.widget.Toast;

final class ReceiptEditCommonFragment$ItemsListAdapterForReceipt$9 extends SimpleTextWatcher {
  final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

  ReceiptEditCommonFragment$ItemsListAdapterForReceipt$9(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter) {
    super();
    this.adapter = adapter;
  }

  @Override
  public final void afterTextChanged(Editable s) {
	// There is no refresh guard, so binding also passes through here. A value that cannot be
	// parsed only shows the exception message.
	try {	  
	  this.adapter.fragment.getReceipt().setTotalDiscount(s.toString());
	} catch (Exception e) {
		Toast.makeText(this.adapter.fragment.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
	}
  }
}
