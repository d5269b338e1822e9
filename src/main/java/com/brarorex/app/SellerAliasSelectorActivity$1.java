package com.brarorex.app;

import android.view.View;
import android.widget.AdapterView;

final class SellerAliasSelectorActivity$1 implements AdapterView.OnItemClickListener
{
	final SellerAliasSelectorActivity activity;

	SellerAliasSelectorActivity$1(SellerAliasSelectorActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Tapping an existing alias saves it at once, just as if it had been typed and saved.
	 */
	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		String alias = (String)activity.adapter.getItem(position);
		activity.saveAlias(alias);
	}
}
