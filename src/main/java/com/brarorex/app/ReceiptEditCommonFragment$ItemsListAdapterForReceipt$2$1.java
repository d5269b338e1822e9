package com.brarorex.app;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.brarorex.math.RecognitionContentManager;

final class ReceiptEditCommonFragment$ItemsListAdapterForReceipt$2$1 implements PopupMenu.OnMenuItemClickListener {
  final ReceiptEditCommonFragment$ItemsListAdapterForReceipt$2 owner;

  ReceiptEditCommonFragment$ItemsListAdapterForReceipt$2$1(ReceiptEditCommonFragment$ItemsListAdapterForReceipt$2 owner) {
    this.owner = owner;
  }

  @Override
  public final boolean onMenuItemClick(MenuItem menuItem) {
    // Rotate and share-discount change the receipt, then notify so the list redraws with the new
    // values.
    int id = menuItem.getItemId();
    if (id == R.id.menuRotatePriceAmountRecognition) {
      this.owner.adapter.fragment.getReceipt().rotatePriceAndAmount();
      this.owner.adapter.fragment.getReceipt().notifyValuesChanged();
      return true;
    } else if (id == R.id.menuShareDiscount) {
      RecognitionContentManager.shareDiscountToPositions(this.owner.adapter.fragment.getReceipt());
      this.owner.adapter.fragment.getReceipt().notifyValuesChanged();
      return true;
    } else if (id == R.id.menuEditItems) {
      // Edit-items is handled by the activity's options menu handler.
      return this.owner.adapter.fragment.getActivity().onOptionsItemSelected(menuItem);
    } else {
      // Returning false leaves unknown items to default handling.
      return false;
    }
  }
}
