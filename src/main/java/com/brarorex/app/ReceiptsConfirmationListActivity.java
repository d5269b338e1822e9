/*
 * Shows the receipts that wait for confirmation and keeps the list in step with recognition work
 * and with the confirm screen. While resumed, the activity is registered with the app-wide result
 * receiver, so recognition results reach onReceiveResult only in the foreground. A tap on a
 * recognized receipt opens ConfirmReceiptActivity with the receipt id. When that screen returns,
 * onActivityResult rebuilds the list through ReceiptListAdapter.refresh.
 */
package com.brarorex.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import unnamed.ReceiptListAdapter;
import unnamed.ReceiptRecord;

public class ReceiptsConfirmationListActivity extends ActionBarActivity implements FPResultReceiver.FPReceiver {
	/**
	 * Rebuilt in each onStart and read by onReceiveResult, onActivityResult and the click
	 * listener.
	 */
	ReceiptListAdapter receiptAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(0x7f030027);

		// Set up the action bar.
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		final ActionBar ab = getSupportActionBar();

		// Enable the Up button
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		final ListView list = (ListView) findViewById(R.id.receiptConfirmationList);
		// The adapter is created here, before onResume registers the receiver, so a result
		// callback never finds it unset.
		receiptAdapter = new ReceiptListAdapter(this);
		list.setAdapter(receiptAdapter);
		list.setOnItemClickListener(new ReceiptClickListener(this));
	}

	@Override
	protected void onPause() {
		// Pairs with addReceiver in onResume, so a paused list gets no recognition callbacks.
		BraroRexApp.mResultReceiver.removeReceiver(this);
		super.onPause();
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Recognized rebuilds the list from scratch, while progress only redraws the items already
		// held.
		if (resultCode == ComConst.RESULT_RECOGNIZED) {
			receiptAdapter.clear();
			ReceiptListAdapter.refresh(receiptAdapter);
		} else if (resultCode == ComConst.RESULT_RECOGNIZE_PROGRESS) {
			receiptAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The confirm screen is opened by the item click listener. Canceled, saved and deleted
		// reload the list, and any other result leaves it as is.
		if (requestCode == ComConst.REQUEST_CONFIRM_RECEIPTS) {
			switch (resultCode) {
			case RESULT_CANCELED: {
				// Reload the list
				receiptAdapter.clear();
				ReceiptListAdapter.refresh(receiptAdapter);
				break;
			}
			case ComConst.RESULT_RECEIPT_SAVED:
			case ComConst.RESULT_RECEIPT_DELETED: {
				// Reload the list
				receiptAdapter.clear();
				ReceiptListAdapter.refresh(receiptAdapter);
				break;
			}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		final int itemId = item.getItemId();
		// Up only finishes this activity, returning to whatever screen started it.
		if (itemId == android.R.id.home) {
			finish();
			consumed = true;
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	protected void onResume() {
		BraroRexApp.mResultReceiver.addReceiver(this);
		super.onResume();
	}


	static final class ReceiptClickListener implements AdapterView.OnItemClickListener
	{
		final ReceiptsConfirmationListActivity activity;

		ReceiptClickListener(ReceiptsConfirmationListActivity activity)
		{
			this.activity = activity;
		}

		public final void onItemClick(AdapterView parent, View view, int position, long id)
		{
			// A receipt without info, or with a recognition error, ignores the tap. The info null
			// test comes first because the lines below read info.receiptId.
			if(((ReceiptRecord)activity.receiptAdapter.getItem(position)).info == null || ((ReceiptRecord)activity.receiptAdapter.getItem(position)).recognitionError != null)
				return;
			Intent confirmActivity = new Intent(activity, ConfirmReceiptActivity.class);
			confirmActivity.putExtra("com.brarorex.app.RECEIPT_UUID", ((ReceiptRecord)activity.receiptAdapter.getItem(position)).info.receiptId);
			// This request code makes the activity reload the list when the confirm screen returns.
			activity.startActivityForResult(confirmActivity, ComConst.REQUEST_CONFIRM_RECEIPTS);
		}
	}
}
