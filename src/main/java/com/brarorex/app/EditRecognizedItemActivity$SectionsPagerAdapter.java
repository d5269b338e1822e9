/*
 * Feeds the ViewPager one EditRecognizedItemFragment per item of the activity's receipt. Each page
 * is titled with that item's cost-to-pay string.
 */
package com.brarorex.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class EditRecognizedItemActivity$SectionsPagerAdapter extends FragmentStatePagerAdapter {
    final EditRecognizedItemActivity activity;

	public EditRecognizedItemActivity$SectionsPagerAdapter(EditRecognizedItemActivity activity, FragmentManager fm) {
		super(fm);
        this.activity = activity;
	}

	@Override
	public Fragment getItem(int position) {
		// getItem is called to instantiate the fragment for the given page.
		return EditRecognizedItemActivity$EditRecognizedItemFragment.newInstance(position, activity.receipt);
	}

	@Override
	public int getCount() {
		return activity.receipt.mItems.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String item = activity.receipt.mItems.get(position).getCostToPayString(true);
		return activity.receipt.mItems.get(position).getCostToPayString(true);
	}

	@Override 
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE for a page whose item has left the receipt makes the pager drop
		// that page on notifyDataSetChanged. Pages still present move to their new index.
		int position = activity.receipt.mItems.indexOf(((EditRecognizedItemActivity$EditRecognizedItemFragment)object).getItem());
		return position != -1 ? position : POSITION_NONE;
	}
}
