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
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brarorex.app.db.selleralias.SellerAliasCursor;
import com.brarorex.app.db.selleralias.SellerAliasSelection;
import com.brarorex.math.Seller;

import unnamed.SellerDictionaryAdapter;

/**
 * Seller dictionary with a navigation drawer. Tapping a seller or the add action opens a dialog to
 * set, change or delete its alias.
 */
public class SellerDictionaryActivity extends ActionBarActivity
{
	SellerDictionaryAdapter sellerAdapter;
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
		drawerList.setOnItemClickListener(new BraroRexDrawer(this, drawerList, drawerLayout));
		// The toggle ties the drawer to the toolbar's home button. It must also get configuration
		// changes and a state sync after creation, both below.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, actionBarToolbar, 0x7f07004e, 0x7f07004f);
		drawerLayout.setDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		ListView listView = (ListView)findViewById(0x7f0d0073);
		sellerAdapter = new SellerDictionaryAdapter(this);
		listView.setAdapter(sellerAdapter);
		listView.setOnItemClickListener(new SellerDictionaryActivity$1(this));
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(0x7f10000f, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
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
		// Keeps the drawer indicator correct after a rotation or other configuration change.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Syncing after restore makes the indicator match whether the drawer was left open.
		drawerToggle.syncState();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request 7 with RESULT_OK reloads the sellers, and any other result leaves the list
		// unchanged.
		if(requestCode == 7 && resultCode == -1)
		{
			sellerAdapter.clear();
			sellerAdapter.addAll(Seller.getSellers());
			sellerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A null label means a new entry, and the label field stays editable. A non-null label is
	 * locked. If a stored row has that label, the dialog edits it and offers a delete button.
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
				// Editing only when the label already has a stored row. A seller shown without a
				// row is handled as a new entry.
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
		MaterialDialog.Builder builder = (new MaterialDialog.Builder(this)).title("\u0423\u0434\u043E\u0431\u043D\u043E\u0435 \u043D\u0430\u0437\u0432\u0430\u043D\u0438\u0435 \u043C\u0430\u0433\u0430\u0437\u0438\u043D\u0430 \u0432\u043C\u0435\u0441\u0442\u043E \u043D\u0430\u0438\u043C\u0435\u043D\u043E\u0432\u0430\u043D\u0438\u044F \u0432 \u0447\u0435\u043A\u0435").customView(v).positiveText("\u0421\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u044C").negativeText("\u041E\u0442\u043C\u0435\u043D\u0430").callback(new SellerDictionaryActivity$2(this, aliasView, labelView, isEditing, label));
		// The delete button appears only while editing, because it removes an existing row.
		if(isEditing)
			builder.neutralText("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0438\u0437 \u0441\u043B\u043E\u0432\u0430\u0440\u044F");
		builder.show();
	}

	protected void onStart()
	{
		// Logged on every start, including returns from other screens.
		FlurryUtil.logEvent("Sellers screen");
		super.onStart();
	}
}
