/*
 * Hosts the item editor: it loads a receipt from the cache by the intent's UUID, pages through its
 * items with a ViewPager and sliding tabs, and opens on the requested item. Fragments register
 * their price/amount fields in firstColumnFields and secondColumnFields and call the static
 * recalculateFromField, which rebuilds one quantity of an item from the others in fixed-point
 * units. As a ReceiptChangeListener, added in onCreate and removed in onDestroy, it refreshes the
 * totals, the toolbar highlight and every tab label whenever the receipt changes. Adding or
 * deleting an item replaces the pager adapter and re-binds the tabs.
 */
package com.brarorex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.example.android.common.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

import unnamed.ReceiptItemTag;

public class EditRecognizedItemActivity extends ActionBarActivity implements ActionBar.TabListener, View.OnFocusChangeListener, SlidingTabLayout.AddTabListener, ReceiptInfo.ReceiptChangeListener {
    /** Whether text is being updated manually right now (e.g. as a result of a recalculation) **/
    private static boolean				updatingText = false;
    public static boolean isUpdatingText() { return updatingText; }
    
    EditRecognizedItemActivity$SectionsPagerAdapter 	pagerAdapter;
    ViewPager 				viewPager;
	ReceiptInfo 			receipt;
	
	/**
	 * Raw map from each item to its custom tab view. onAddTab fills it, and refreshTotals walks it
	 * to relabel the tabs.
	 */
	private Map				itemRowViews  = new HashMap();
	private SlidingTabLayout slidingTabLayout;
	private Menu menu;

	/**
	 * Shared by all pages, so one swap can retag every live price/amount field.
	 */
	List<EditText>			firstColumnFields  = new ArrayList<>();
	List<EditText>			secondColumnFields = new ArrayList<>();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_recognized_item);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		final ActionBar actionBar = getSupportActionBar();
		Intent intent = getIntent();
		
		receipt = ReceiptInfo.getReceiptFromCache((UUID) intent.getSerializableExtra("com.brarorex.app.RECEIPT_UUID"));
		int itemToShowIndex = receipt.getIndexByItemId(intent.getSerializableExtra("com.brarorex.app.RECEIPT_ITEM_UUID"));
		
    	pagerAdapter = new EditRecognizedItemActivity$SectionsPagerAdapter(this, getSupportFragmentManager());

    	viewPager = (ViewPager) findViewById(R.id.pagerEditItem);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(
			new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// The toolbar's action bar has no navigation items; the sliding tabs follow the pager.
				}
			});

		slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		slidingTabLayout.setCustomTabView(R.layout.tab_item, R.id.cost);
		// The listener is set before setViewPager so that it is in place when the tabs are built.
		slidingTabLayout.setAddTabListener(this);
		slidingTabLayout.setViewPager(viewPager);
		slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.tab_indicator));

		// If the item id was not found, the index is -1, and ViewPager clamps that to the first
		// page.
		viewPager.setCurrentItem(itemToShowIndex);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Every receipt change from here on calls refreshTotals; the listener is removed again in
		// onDestroy.
		receipt.addChangeListener(this);
		this.refreshTotals();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_edit_recognized_item, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard before leaving, so it does not stay open over the
				// previous screen.
				imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
			finish();
			return true;
		}
		else if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		else if (id == R.id.action_recalculate) {
			final View currentFocus = getCurrentFocus();

			// Acts only when the focused view's tag is exactly a ReceiptItemTag. The name field's
			// type 6 matches no case in recalculateFromField, so it changes nothing.
			if (currentFocus != null && currentFocus.getTag() != null && currentFocus.getTag().getClass().equals(ReceiptItemTag.class)) {
				recalculateFromField((EditText)currentFocus, (ReceiptItemTag)currentFocus.getTag());
			}
			
			return true;
		}
		else if (id == R.id.action_add_item) {
			// Appends an empty item, then installs a new adapter and re-binds the tabs so the new
			// page and tab exist, and finally shows the new last page.
			receipt.mItems.add(new ReceiptInfo.Item());
			
	    	pagerAdapter = new EditRecognizedItemActivity$SectionsPagerAdapter(this, getSupportFragmentManager());
			viewPager.setAdapter(pagerAdapter);	
	    	pagerAdapter.notifyDataSetChanged();

	    	slidingTabLayout.setViewPager(viewPager);
	    	
			viewPager.setCurrentItem(receipt.mItems.size() - 1);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Overwrites the quantity named by tag.type using the item's other values, in fixed point:
	 * price and amount are stored times 1000, full cost, cost and discount times 100. The model,
	 * the item's matching element strValue when it has one, and the field text are written only
	 * when the computed value differs from the stored one. Missing inputs leave everything as it
	 * is.
	 */
	static void recalculateFromField(EditText field, ReceiptItemTag tag) {
		Long newCost = null;
		ReceiptInfo.Item item = tag.item;

		switch (tag.type) {
		case 1:
			if (item.mItemAmountD1000 != null && (item.mItemFullCostD100 != null || item.mItemCostD100 != null)) {
				newCost = item.mItemFullCostD100 != null ? 
						item.mItemFullCostD100 :
						item.mItemCostD100 +
							(item.mItemDiscountD100 != null ? item.mItemDiscountD100 : 0);
				// Price = cost / amount, rescaled: full cost 5.00 (500) and amount 2.000 (2000)
				// give 10000 × 500 / 2000 = 2500, which is 2.500. Without a full cost, cost plus
				// discount is used in its place.
				Long calcItemPriceD1000 = Math.round(10000. * newCost / item.mItemAmountD1000);

				if (!calcItemPriceD1000.equals(item.mItemPriceD1000)) {
					item.mItemPriceD1000 = calcItemPriceD1000;
					
					if (item.getElementPrice() != null) {
						item.getElementPrice().strValue = item.getPriceString(false);
					}
					// The flag is up only while setText runs, and finally clears it even if
					// setText throws.
					updatingText = true;
					try { field.setText(item.getPriceString(false)); }
					finally { updatingText = false; }
				}
			}
			break;
			
		case 2:
			if (item.mItemPriceD1000 != null && (item.mItemFullCostD100 != null || item.mItemCostD100 != null)) {
				newCost = item.mItemFullCostD100 != null ? 
						item.mItemFullCostD100 :
							item.mItemCostD100 +
								(item.mItemDiscountD100 != null ? item.mItemDiscountD100 : 0);
				// Amount = cost / price: 10000 × 500 / 2500 = 2000, which is 2.000.
				Long calcItemAmountD1000 = Math.round(10000. * newCost / item.mItemPriceD1000);
				
				if (!calcItemAmountD1000.equals(item.mItemAmountD1000)) {
					item.mItemAmountD1000 = calcItemAmountD1000;
					
					if (item.getElementAmount() != null)
						item.getElementAmount().strValue = item.getAmountString(false);
					updatingText = true;
					try { field.setText(item.getAmountString(false)); }
					finally { updatingText = false; }
				}
			}
			break;
			
		case 3:
			if (item.mItemPriceD1000 != null && item.mItemAmountD1000 != null) {
				// 2500 × 2000 / 10000 = 500, so 2.50 × 2 gives 5.00.
				Long calcItemFullCostD100 = Math.round(item.mItemPriceD1000 * item.mItemAmountD1000 / 10000.);

				if (!calcItemFullCostD100.equals(item.mItemFullCostD100)) {
					item.mItemFullCostD100 = calcItemFullCostD100;
					if (item.getElementFullCost() != null)
						item.getElementFullCost().strValue = item.getFullCostString(false);
					updatingText = true;
					try { field.setText(item.getFullCostString(false)); }
					finally { updatingText = false; }
				}
			}
			else if (item.mItemCostD100 != null) {
				// Without both price and amount, full cost falls back to cost plus discount.
				Long calcItemFullCostD100 = item.mItemCostD100 +
					(item.mItemDiscountD100 != null ? item.mItemDiscountD100 : 0);
				if (!calcItemFullCostD100.equals(item.mItemFullCostD100)) {
					item.mItemFullCostD100 = calcItemFullCostD100;
					if (item.getElementFullCost() != null)
						item.getElementFullCost().strValue = item.getFullCostString(false);
					updatingText = true;
					try { field.setText(item.getFullCostString(false)); }
					finally { updatingText = false; }
				}
			}
			break;
			
		case 4:
			if (item.mItemFullCostD100 != null && item.mItemCostD100 != null) {
				// Discount = full cost minus cost: 500 − 450 = 50, which is 0.50.
				Long calcItemDiscountD100 = item.mItemFullCostD100 - item.mItemCostD100;
				if (!calcItemDiscountD100.equals(item.mItemDiscountD100)) {
					item.mItemDiscountD100 = calcItemDiscountD100;
					
					if (item.getElementDiscount() != null)
						item.getElementDiscount().strValue = item.getDiscountString(false);
					updatingText = true;
					try { field.setText(item.getDiscountString(false)); }
					finally { updatingText = false; }
				}
			}
			break;
		
		case 5:
			newCost = null;
			if (item.mItemFullCostD100 != null || (item.mItemPriceD1000 != null && item.mItemAmountD1000 != null)) {
				// Cost is full cost minus discount, or price times amount minus discount when full
				// cost is missing; a missing discount counts as 0.
				newCost = item.mItemFullCostD100 != null ?
						item.mItemFullCostD100 - (item.mItemDiscountD100 != null ? item.mItemDiscountD100 : 0) :
						Math.round(item.mItemPriceD1000 * item.mItemAmountD1000 / 10000.) - (item.mItemDiscountD100 != null ? item.mItemDiscountD100 : 0);
				if (!newCost.equals(item.mItemCostD100)) {
					item.mItemCostD100 = newCost;
					if (item.getElementCost() != null)
						item.getElementCost().strValue = item.getCostToPayString(false);
					updatingText = true;
					try { field.setText(item.getCostToPayString(false)); }
					finally { updatingText = false; }
				}
			}
			break;
		}
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		// Keeps the pager in step with tab selection.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}

	public void onDeleteItemClick(View view) {
		// The index is taken before removal so the pager can reopen near the deleted page.
		int itemToDeleteIndex = receipt.mItems.indexOf(view.getTag());
		
		receipt.removeItem((ReceiptInfo.Item) view.getTag());
		// Removing the only item closes the editor.
		if (receipt.mItems.isEmpty()) {
			finish();
		}
		else {
			// A new adapter is installed so that pages and tabs match the shortened list.
			pagerAdapter = new EditRecognizedItemActivity$SectionsPagerAdapter(this, getSupportFragmentManager());
			viewPager.setAdapter(pagerAdapter);	
			pagerAdapter.notifyDataSetChanged();
			slidingTabLayout.setViewPager(viewPager);

			// Deleting the last page moves the selection back one: with 3 items, deleting index 2
			// leaves size 2, so index 1 is selected.
			if (itemToDeleteIndex >= receipt.mItems.size())
				itemToDeleteIndex--;
			viewPager.setCurrentItem(itemToDeleteIndex);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (menu != null) {
			menu.findItem(R.id.action_recalculate);
		}
	}
	
	@Override
	public void onItemsListChanged(ReceiptInfo receipt) {
		// Both receipt callbacks rebuild the totals and every tab label.
		this.refreshTotals();
	}
	@Override
	public void onValuesChanged(ReceiptInfo receipt) {
		this.refreshTotals();
	}

	/**
	 * Static entry point that refreshes the totals of the given activity.
	 */
	public static void refreshActivity(EditRecognizedItemActivity activity) {
		activity.refreshTotals();
	}
	
	private void refreshTotals() {
		// A total with no text shows "?". The toolbar switches to the highlight colour when a
		// total is known and isItogEqualsSum is false.
		String strFullCost = receipt.getTotalToPayString(true);
		if (strFullCost == null || strFullCost.isEmpty())
			strFullCost = "?";
		((TextView)findViewById(R.id.display_receipt_total_value)).setText(strFullCost);

		strFullCost = receipt.getSumDiscountedByItemsString(true);
		((TextView)findViewById(R.id.display_receipt_total_from_items_value)).setText(strFullCost);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(receipt.mTotalToPayD100 != null && !receipt.isItogEqualsSum() ? 
				getResources().getColor(R.color.toolbarHighlight2) :
				getResources().getColor(R.color.toolbar));
		getSupportActionBar().setTitle(null);

		// Relabels every tab recorded by onAddTab.
		for (Map.Entry rowEntry : ((Set<Map.Entry>) itemRowViews.entrySet())) {
			updateItemRow((ReceiptInfo.Item)rowEntry.getKey(), (ViewGroup)rowEntry.getValue());
		}
	}
	private static void updateItemRow(ReceiptInfo.Item item, ViewGroup row) {
		TextView tvItemIndex 	= (TextView)row.findViewById(R.id.display_item_name);
		String strItemName = item.mItemName;
		// Blank names show "?". Other names have their whitespace normalized and are cut to 8
		// characters plus "..." when longer than 9, so "Chocolate bar" becomes "Chocolat...".
		strItemName = StringUtils.isBlank(strItemName) ? "?" : StringUtils.normalizeSpace(strItemName);
		if (strItemName.length() > 9)
			strItemName = strItemName.substring(0, 8) + "...";
		tvItemIndex.setText(strItemName);
		
		TextView tvTotal		= (TextView)row.findViewById(R.id.cost);
		strItemName = item.getCostToPayString(true);
		tvTotal.setText(StringUtils.isBlank(strItemName)? "?" : strItemName);
	}
	
	@Override
	protected void onDestroy() {
		receipt.removeChangeListener(this);

		super.onDestroy();
	}

	@Override
	public void onAddTab(int position, View customView) {
		// Records the tab's view for its item so refreshTotals can relabel it later, then fills it
		// right away.
		itemRowViews.put(receipt.mItems.get(position), (ViewGroup)customView);
		updateItemRow(receipt.mItems.get(position), (ViewGroup)customView);
	}
}
