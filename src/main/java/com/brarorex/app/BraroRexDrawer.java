/*
 * Builds the drawer list from ENTRIES and handles its taps. getAdapter turns each row into a
 * ListEntry: header rows get no class, and screen rows get their class loaded by name, skipping
 * any name that does not load. Each screen creates its own instance with its activity, drawer list
 * and layout, and onItemClick uses them to mark the row, close the drawer and start the screen.
 */
package com.brarorex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActionListAdapter;
import unnamed.ListEntry;

/**
 * The navigation drawer shared by the top-level screens: section headers and one entry a screen.
 * A tap starts the chosen screen, unless it is the one shown, and closes the drawer.
 */
public class BraroRexDrawer implements AdapterView.OnItemClickListener {
    /** Header rows have no class; screens are named by class so that the list can be built alone. */
    private static final Object[][] ENTRIES = {
            { null, R.string.drawer_section_group_main, null },
            { "com.brarorex.app.MainActivity", R.string.drawer_section_main, R.drawable.fa_file_text_o },
            { "com.brarorex.app.analysis.ExpendituresListActivity", R.string.title_activity_expenditures_list, R.drawable.fa_search },
            { "com.brarorex.app.analysis.CommonReportsActivity", R.string.title_activity_analysis, R.drawable.fa_pie_chart },
            { "com.brarorex.app.analysis.PriceMonitoringActivity", R.string.title_activity_price_monitoring, R.drawable.fa_pie_chart },
            { "com.brarorex.app.CurrencyRatesActivity", R.string.title_activity_currency, R.drawable.fa_dollar },
            { null, R.string.drawer_section_group_dictionaries, null },
            { "com.brarorex.app.SellerDictionaryActivity", R.string.title_activity_seller_dictionary, R.drawable.fa_file_text_o },
            { "com.brarorex.app.CategoryDictionaryActivity", R.string.title_activity_category_dictionary, R.drawable.fa_file_text_o },
            { "com.brarorex.app.CommodityDictionaryActivity", R.string.title_activity_product_dictionary, R.drawable.fa_file_text_o },
            { null, R.string.drawer_section_group_others, null },
            { "com.brarorex.app.ImportExportActivity", R.string.title_activity_import_export, R.drawable.fa_file_text_o },
            { "com.brarorex.app.SettingsActivity", R.string.title_activity_settings, R.drawable.fa_warning },
            { "com.brarorex.app.ActivationActivity", R.string.title_activity_activation, R.drawable.lock },
    };

    /**
     * The screen that owns the drawer; a tapped entry of its own class starts nothing.
     */
    private final Activity activity;
    private final ListView drawerList;
    private final DrawerLayout drawerLayout;

    public BraroRexDrawer(Activity activity, ListView drawerList, DrawerLayout drawerLayout) {
        this.activity = activity;
        this.drawerList = drawerList;
        this.drawerLayout = drawerLayout;
    }

    /**
     * Entries keep the order of ENTRIES, less any screen whose class is not found.
     */
    public static ActionListAdapter getAdapter(Context context) {
        List<ListEntry> entries = new ArrayList<ListEntry>();
        for (Object[] e : ENTRIES) {
            Class<?> cls = null;
            if (e[0] != null)
                try {
                    cls = Class.forName((String) e[0]);
                } catch (ClassNotFoundException ex) {
                    // A screen class that cannot be loaded is left out of the list instead of
                    // failing the whole drawer.
                    continue;
                }
            // The last argument is true for header rows only, which also keep a null class.
            entries.add(new ListEntry(cls, (Integer) e[1], (Integer) e[2], e[0] == null));
        }
        return new ActionListAdapter(context, entries.toArray(new ListEntry[entries.size()]));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListEntry entry = (ListEntry) parent.getItemAtPosition(position);
        // The row is marked and the drawer closed on every tap, headers included.
        drawerList.setItemChecked(position, true);
        drawerLayout.closeDrawer(drawerList);
        // Header rows have a null type and start nothing. CLEAR_TOP brings back an instance of the
        // screen already in the task, finishing the activities above it, rather than stacking
        // another copy.
        if (entry.type != null && !entry.type.isInstance(activity))
            activity.startActivity(new Intent(activity, entry.type).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
