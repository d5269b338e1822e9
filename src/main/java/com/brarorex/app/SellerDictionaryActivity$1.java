package com.brarorex.app;

import android.view.View;
import android.widget.AdapterView;

import com.brarorex.math.Seller;

final class SellerDictionaryActivity$1 implements android.widget.AdapterView.OnItemClickListener
{
	final SellerDictionaryActivity activity;

	SellerDictionaryActivity$1(SellerDictionaryActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Opens the dialog with the tapped seller's label and current alias. A null alias leaves the
	 * alias field empty.
	 */
	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		String label = ((Seller)activity.sellerAdapter.getItem(position)).label;
		String alias = ((Seller)activity.sellerAdapter.getItem(position)).alias;
		activity.showAliasDialog(label, alias);
	}
}
