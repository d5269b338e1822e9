package com.brarorex.app;

import android.text.Editable;
import android.widget.Button;

/**
 * Keeps the alias list and the Save button in step with the typed text.
 */
final class SellerAliasSelectorActivity$2 extends SimpleTextWatcher
{
	final SellerAliasSelectorActivity activity;

	SellerAliasSelectorActivity$2(SellerAliasSelectorActivity activity)
	{
		this.activity = activity;
	}

	public final void afterTextChanged(Editable s)
	{
		// Filtering runs asynchronously, and the button state below does not depend on it.
		activity.adapter.getFilter().filter(s);
		// Saving needs at least three characters
		Button okButton = (Button)activity.findViewById(0x7f0d004c);
		okButton.setEnabled(s.toString().trim().length() >= 3);
	}
}
