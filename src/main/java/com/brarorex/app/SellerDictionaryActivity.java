/*
 * Lists the sellers with their aliases, under a toolbar with a navigation drawer, and edits the
 * seller alias table through the content resolver. Tapping a seller opens the alias dialog with
 * that seller's label locked. The menu item opens the same dialog empty, for a new entry.
 * AliasDialogCallback then inserts, updates or deletes rows. After each change it reloads Seller
 * and refills the adapter from Seller.getSellers(). A RESULT_OK from the alias selector refills
 * the list the same way.
 */
package com.brarorex.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brarorex.app.db.selleralias.SellerAliasContentValues;
import com.brarorex.app.db.selleralias.SellerAliasCursor;
import com.brarorex.app.db.selleralias.SellerAliasSelection;
import com.brarorex.math.Seller;

import unnamed.SellerDictionaryAdapter;

import org.apache.commons.lang.StringUtils;

public class SellerDictionaryActivity extends ActionBarActivity
{
	SellerDictionaryAdapter sellerAdapter;
	/**
	 * Must get configuration changes and a syncState after onPostCreate, or the drawer icon falls
	 * out of step with the drawer.
	 */
	private ActionBarDrawerToggle drawerToggle;

	public SellerDictionaryActivity()
	{
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(0x7f03002a);
		Toolbar actionBarToolbar = (Toolbar)findViewById(0x7f0d0032);
		setSupportActionBar(actionBarToolbar);
		getSupportActionBar();
		DrawerLayout drawerLayout = (DrawerLayout)findViewById(0x7f0d0040);
		ListView drawerList = (ListView)findViewById(0x7f0d0052);
		drawerList.setAdapter(BraroRexDrawer.getAdapter(this));
		// BraroRexDrawer handles drawer item taps with the list and layout it is given.
		drawerList.setOnItemClickListener(new BraroRexDrawer(this, drawerList, drawerLayout));
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, actionBarToolbar, 0x7f07004e, 0x7f07004f);
		drawerLayout.setDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		ListView listView = (ListView)findViewById(0x7f0d0073);
		sellerAdapter = new SellerDictionaryAdapter(this);
		listView.setAdapter(sellerAdapter);
		listView.setOnItemClickListener(new SellerClickListener(this));
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(0x7f10000f, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Null label and alias open the dialog for a new entry, with an editable label field.
		if(item.getItemId() == 0x7f0d0151)
		{
			showAliasDialog(null, null);
			return true;
		} else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Synced after restore, so the toggle icon matches whether the drawer is open.
		drawerToggle.syncState();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the alias selector with RESULT_OK reloads the sellers, and any other result leaves
		// the list unchanged.
		if(requestCode == ComConst.REQUEST_SELECT_SELLER_ALIAS && resultCode == RESULT_OK)
		{
			sellerAdapter.clear();
			// No Seller.reload here, because the alias selector reloads before returning
			// RESULT_OK.
			sellerAdapter.addAll(Seller.getSellers());
			sellerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A non-null label comes from a tapped seller and locks the label field. isEditing is true
	 * only when the table already holds a row for that label. A listed seller with no such row is
	 * treated as new, and the delete button appears only when editing.
	 */
	void showAliasDialog(String label, String currentAlias)
	{
		View v = getLayoutInflater().inflate(0x7f030038, null);
		EditText labelView = (EditText)v.findViewById(0x7f0d0086);
		labelView.setText(label);
		if(label != null)
			labelView.setEnabled(false);
		AutoCompleteTextView aliasView = (AutoCompleteTextView)v.findViewById(0x7f0d0087);
		aliasView.setText(currentAlias);
		aliasView.setAdapter(Seller.createAutoCompleteAdapter(this));
		boolean isEditing;
		if(label != null)
		{
			SellerAliasSelection where = (new SellerAliasSelection()).label(label);
			SellerAliasCursor cursor = where.query(getContentResolver());
			try
			{
				// moveToFirst is false for an empty cursor, so no row means not editing.
				isEditing = cursor.moveToFirst();
			}
			finally
			{
				cursor.close();
			}
		} else
		{
			isEditing = false;
		}
		MaterialDialog.Builder builder = (new MaterialDialog.Builder(this)).title("\u0423\u0434\u043E\u0431\u043D\u043E\u0435 \u043D\u0430\u0437\u0432\u0430\u043D\u0438\u0435 \u043C\u0430\u0433\u0430\u0437\u0438\u043D\u0430 \u0432\u043C\u0435\u0441\u0442\u043E \u043D\u0430\u0438\u043C\u0435\u043D\u043E\u0432\u0430\u043D\u0438\u044F \u0432 \u0447\u0435\u043A\u0435").customView(v).positiveText("\u0421\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u044C").negativeText("\u041E\u0442\u043C\u0435\u043D\u0430").callback(new AliasDialogCallback(this, aliasView, labelView, isEditing, label));
		if(isEditing)
			builder.neutralText("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0438\u0437 \u0441\u043B\u043E\u0432\u0430\u0440\u044F");
		builder.show();
	}

	protected void onStart()
	{
		FlurryUtil.logEvent("Sellers screen");
		super.onStart();
	}

	static final class SellerClickListener implements android.widget.AdapterView.OnItemClickListener
	{
		final SellerDictionaryActivity activity;

		SellerClickListener(SellerDictionaryActivity activity)
		{
			this.activity = activity;
		}

		public final void onItemClick(AdapterView parent, View view, int position, long id)
		{
			String label = activity.sellerAdapter.getItem(position).label;
			String alias = activity.sellerAdapter.getItem(position).alias;
			activity.showAliasDialog(label, alias);
		}
	}

	static final class AliasDialogCallback implements MaterialDialog.FullCallback
	{
		final SellerDictionaryActivity activity;
		private final AutoCompleteTextView aliasView;
		private final EditText labelView;
		private final boolean isEditing;
		private final String originalLabel;

		/**
		 * The views are kept, not their text, so onPositive reads what the user typed when the
		 * button is pressed.
		 */
		AliasDialogCallback(SellerDictionaryActivity activity, AutoCompleteTextView aliasview, EditText labelView, boolean isEditing, String originalLabel)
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
			// A blank field shows the toast. A new entry stops there, while an edit goes on below,
			// so clearing the alias of an existing entry still acts.
			if(StringUtils.isBlank(label) || StringUtils.isBlank(alias))
			{
				Toast.makeText(activity, "\u041D\u0438\u0447\u0435\u0433\u043E \u043D\u0435 \u0441\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u043E, \u0442.\u043A. \u043D\u0435 \u0432\u0441\u0435 \u043F\u043E\u043B\u044F \u0431\u044B\u043B\u0438 \u0437\u0430\u043F\u043E\u043B\u043D\u0435\u043D\u044B", Toast.LENGTH_LONG).show();
				if(!isEditing)
					return;
			}
			// Example: an existing entry whose alias field is cleared to spaces shows the toast,
			// then reaches this branch and deletes its row.
			if(StringUtils.isBlank(alias) && isEditing)
			{
				// An emptied alias removes the entry
				label = originalLabel.trim();
				(new SellerAliasSelection()).label(label).delete(activity.getContentResolver());
				Seller.reload();
				activity.sellerAdapter.clear();
				activity.sellerAdapter.addAll(Seller.getSellers());
				activity.sellerAdapter.notifyDataSetChanged();
			} else
			if(isEditing)
			{
				// The row is selected by the original label, because the label field is locked
				// while editing.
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
				// The label is trimmed here and below, so the lookup matches what an insert would
				// store.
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
				// After this flip the flag is true when a row with this label already exists. That
				// row then gets its alias updated instead of a second row being inserted.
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
			// The delete button is added only when isEditing, and that needs a non-null label, so
			// originalLabel is set here.
			String label = originalLabel.trim();
			(new SellerAliasSelection()).label(label).delete(activity.getContentResolver());
			Seller.reload();
			activity.sellerAdapter.clear();
			activity.sellerAdapter.addAll(Seller.getSellers());
			activity.sellerAdapter.notifyDataSetChanged();
		}
	}
}
