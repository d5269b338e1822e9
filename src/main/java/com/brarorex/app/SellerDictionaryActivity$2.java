package com.brarorex.app;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.FullCallback;
import com.brarorex.app.db.selleralias.SellerAliasContentValues;
import com.brarorex.app.db.selleralias.SellerAliasCursor;
import com.brarorex.app.db.selleralias.SellerAliasSelection;
import com.brarorex.math.Seller;

import org.apache.commons.lang.StringUtils;

/**
 * Button handling for one dictionary entry. isEditing and originalLabel are fixed when the dialog
 * opens.
 */
final class SellerDictionaryActivity$2 implements MaterialDialog.FullCallback
{
	final SellerDictionaryActivity activity;
	private final AutoCompleteTextView aliasView;
	private final EditText labelView;
	private final boolean isEditing;
	private final String originalLabel;

	SellerDictionaryActivity$2(SellerDictionaryActivity activity, AutoCompleteTextView aliasview, EditText labelView, boolean isEditing, String originalLabel)
	{
		this.activity = activity;
		aliasView = aliasview;
		this.labelView = labelView;
		this.isEditing = isEditing;
		this.originalLabel = originalLabel;
	}

	public final void onPositive(MaterialDialog dialog)
	{
		String alias = aliasView.getText().toString();
		String label = labelView.getText().toString();
		// A blank field shows a warning. When adding, that ends here. When editing, a blank alias
		// falls through to deletion below.
		if(StringUtils.isBlank(label) || StringUtils.isBlank(alias))
		{
			Toast.makeText(activity, "\u041D\u0438\u0447\u0435\u0433\u043E \u043D\u0435 \u0441\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u043E, \u0442.\u043A. \u043D\u0435 \u0432\u0441\u0435 \u043F\u043E\u043B\u044F \u0431\u044B\u043B\u0438 \u0437\u0430\u043F\u043E\u043B\u043D\u0435\u043D\u044B", 1).show();
			if(!isEditing)
				return;
		}
		if(StringUtils.isBlank(alias) && isEditing)
		{
			// An emptied alias removes the entry
			label = originalLabel.trim();
			(new SellerAliasSelection()).label(label).delete(activity.getContentResolver());
			// Seller is reloaded before the adapter is refilled, so the list shows the stored
			// state.
			Seller.reload();
			activity.sellerAdapter.clear();
			activity.sellerAdapter.addAll(Seller.getSellers());
			activity.sellerAdapter.notifyDataSetChanged();
		} else
		if(isEditing)
		{
			// Only the alias column of rows with this label changes.
			label = originalLabel.trim();
			alias = alias.trim();
			SellerAliasSelection where = (new SellerAliasSelection()).label(label);
			SellerAliasContentValues v = new SellerAliasContentValues();
			v.putAlias(alias);
			v.update(activity.getContentResolver(), where);
			Seller.reload();
			activity.sellerAdapter.clear();
			activity.sellerAdapter.addAll(Seller.getSellers());
			activity.sellerAdapter.notifyDataSetChanged();
		} else
		{
			SellerAliasSelection where = (new SellerAliasSelection()).label(label.trim());
			SellerAliasCursor cursor = where.query(activity.getContentResolver());
			boolean empty;
			try
			{
				empty = !cursor.moveToFirst();
			}
			finally
			{
				cursor.close();
			}
			// After this negation, empty is true when a row for the label already exists. That row
			// is updated, and otherwise a new row is inserted.
			empty = !empty;
			label = label.trim();
			alias = alias.trim();
			if(empty)
			{
				SellerAliasContentValues v = new SellerAliasContentValues();
				v.putAlias(alias);
				v.update(activity.getContentResolver(), (new SellerAliasSelection()).label(label));
			} else
			{
				SellerAliasContentValues v = new SellerAliasContentValues();
				v.putLabel(label);
				v.putAlias(alias);
				v.insert(activity.getContentResolver());
			}
			Seller.reload();
			activity.sellerAdapter.clear();
			activity.sellerAdapter.addAll(Seller.getSellers());
			activity.sellerAdapter.notifyDataSetChanged();
		}
	}

	public final void onNegative(MaterialDialog dialog)
	{
	}

	public final void onNeutral(MaterialDialog dialog)
	{
		// Removes every row stored under the original label, whatever the alias field holds.
		String label = originalLabel.trim();
		(new SellerAliasSelection()).label(label).delete(activity.getContentResolver());
		Seller.reload();
		activity.sellerAdapter.clear();
		activity.sellerAdapter.addAll(Seller.getSellers());
		activity.sellerAdapter.notifyDataSetChanged();
	}
}
