/*
 * Lets the user give a seller name, passed in the intent extra, an alias by typing one or tapping
 * one from the list of known aliases. Typed text filters that list and enables the save button.
 * Either path ends in saveAlias, which writes to the seller alias table through the content
 * resolver. It then reloads the Seller data and finishes with RESULT_OK.
 */
package com.brarorex.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.brarorex.app.db.selleralias.SellerAliasContentValues;
import com.brarorex.app.db.selleralias.SellerAliasCursor;
import com.brarorex.app.db.selleralias.SellerAliasSelection;
import com.brarorex.math.Seller;

import java.util.Iterator;

public class SellerAliasSelectorActivity extends Activity
{

	public SellerAliasSelectorActivity()
	{
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(0x7f030029);
		sellerName = getIntent().getStringExtra("com.brarorex.app.SELLER_NAME");
		ListView aliasListView = (ListView)findViewById(0x7f0d0072);
		adapter = new ArrayAdapter(this, 0x7f030065, 0x1020014, Seller.getAliases());
		aliasListView.setAdapter(adapter);
		aliasListView.setOnItemClickListener(new AliasClickListener(this));
		EditText textView = (EditText)findViewById(0x7f0d004b);
		textView.addTextChangedListener(new AliasWatcher(this));
	}

	public void onSaveClick(View view)
	{
		EditText textView = (EditText)findViewById(0x7f0d004b);
		String alias = textView.getText().toString();
		saveAlias(alias);
	}

	/**
	 * Trims the alias and compares it case-insensitively. Example: a seller whose alias is "Shop"
	 * and a typed " shop " give "SHOP" on both sides, so nothing is written, but the data is still
	 * reloaded and the activity still finishes.
	 */
	final void saveAlias(String alias)
	{
		SellerAliasContentValues v;
		alias = alias.trim();
		Seller seller = Seller.findSeller(sellerName);
		if(seller.alias == null || !seller.alias.toUpperCase().equals(alias.toUpperCase()))
		{
			String existingAlias = null;
			// Linear scan for a known alias equal ignoring case; the stored spelling is kept so
			// the update below selects the row by its exact text.
			Iterator iterator = Seller.getAliases().iterator();
			do
			{
				if(!iterator.hasNext())
					break;
				String name = (String)iterator.next();
				if(name.toUpperCase().equals(alias.toUpperCase()))
				{
					existingAlias = name;
					break;
				}
			} while(true);
			if(existingAlias != null)
			{
				// The alias already exists: append this seller to its semicolon-separated labels
				SellerAliasSelection where = (new SellerAliasSelection()).alias(existingAlias);
				SellerAliasCursor cursor = where.query(getContentResolver());
				String oldLabels;
				try
				{
					String tmp = null;
					if(cursor.moveToFirst())
						tmp = cursor.getLabel();
					oldLabels = tmp;
				}
				finally
				{
					cursor.close();
				}
				String newLabels;
				// Labels hold seller names joined by ';'. Example: old labels "A;B" and seller "C"
				// give "A;B;C"; an empty or missing label gives just "C".
				if(oldLabels == null || oldLabels.isEmpty())
					newLabels = sellerName;
				else
					newLabels = (new StringBuilder()).append(oldLabels).append(";").append(sellerName).toString();
				v = new SellerAliasContentValues();
				v.putLabel(newLabels);
				v.update(getContentResolver(), new SellerAliasSelection().alias(existingAlias));
			} else
			{
				// No known alias matches, so a new row is made with this seller as its only label.
				v = new SellerAliasContentValues();
				v.putAlias(alias);
				v.putLabel(sellerName);
				v.insert(getContentResolver());
			}
		}
		// Reloads so Seller.getAliases and findSeller see the write; SellerDictionaryActivity
		// refills its list from Seller on RESULT_OK.
		Seller.reload();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Null if the intent carries no SELLER_NAME extra.
	 */
	private String sellerName;
	ArrayAdapter adapter;


	static final class AliasClickListener implements AdapterView.OnItemClickListener
	{
		final SellerAliasSelectorActivity activity;

		AliasClickListener(SellerAliasSelectorActivity activity)
		{
			this.activity = activity;
		}

		public final void onItemClick(AdapterView parent, View view, int position, long id)
		{
			// A tapped alias is saved at once, without the three-character check that guards the
			// save button.
			String alias = (String)activity.adapter.getItem(position);
			activity.saveAlias(alias);
		}
	}

	static final class AliasWatcher extends SimpleTextWatcher
	{
		final SellerAliasSelectorActivity activity;

		AliasWatcher(SellerAliasSelectorActivity activity)
		{
			this.activity = activity;
		}

		public final void afterTextChanged(Editable s)
		{
			// Filters the alias list by the typed text on each change.
			activity.adapter.getFilter().filter(s);
			// Saving needs at least three characters
			Button okButton = (Button)activity.findViewById(0x7f0d004c);
			okButton.setEnabled(s.toString().trim().length() >= 3);
		}
	}
}
