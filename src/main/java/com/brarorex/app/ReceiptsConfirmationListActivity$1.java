package com.brarorex.app;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import unnamed.ReceiptRecord;

final class ReceiptsConfirmationListActivity$1 implements AdapterView.OnItemClickListener
{
	final ReceiptsConfirmationListActivity activity;

	ReceiptsConfirmationListActivity$1(ReceiptsConfirmationListActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Opens the confirm screen only for records that have info and no recognition error. Taps on
	 * other rows are ignored.
	 */
	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		if(((ReceiptRecord)activity.receiptAdapter.getItem(position)).info == null || ((ReceiptRecord)activity.receiptAdapter.getItem(position)).recognitionError != null)
			return;
		Intent confirmActivity = new Intent(activity, ConfirmReceiptActivity.class);
		confirmActivity.putExtra("com.brarorex.app.RECEIPT_UUID", ((ReceiptRecord)activity.receiptAdapter.getItem(position)).info.receiptId);
		// Request code 4 makes the activity reload the list when the confirm screen returns.
		activity.startActivityForResult(confirmActivity, 4);
	}
}
