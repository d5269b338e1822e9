/*
 * Lists every commodity from Commodity.getCommodities on two lines: the word and the name of its
 * category. The list is refilled in onResume, so what EditCommodityActivity saved shows on return.
 * A tap passes the word to the editor, and the add action starts it with no extra. The screen also
 * hosts the shared navigation drawer with its toolbar toggle.
 */
package com.brarorex.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarorex.math.Commodity;

/**
 * The commodity dictionary: each commodity word with its category. A tap opens the word in
 * EditCommodityActivity, the add action opens it with an empty word.
 */
public class CommodityDictionaryActivity extends ActionBarActivity {
    /**
     * Empty until the first onResume fills it.
     */
    private ArrayAdapter<Commodity> adapter;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commodity_dictionary);
        setTitle(R.string.title_activity_product_dictionary);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(BraroRexDrawer.getAdapter(this));
        drawerList.setOnItemClickListener(new BraroRexDrawer(this, drawerList, drawerLayout));
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        // Passing text1 tells the adapter which view of the two-line layout gets its default text,
        // which getView then replaces.
        adapter = new ArrayAdapter<Commodity>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row, so only the two texts need setting.
                View view = super.getView(position, convertView, parent);
                Commodity commodity = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(commodity.commodityName);
                ((TextView) view.findViewById(android.R.id.text2)).setText(commodity.getCategory() == null ? "" : commodity.getCategory().name);
                return view;
            }
        };
        ListView listView = (ListView) findViewById(R.id.commodity_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A commodity is passed by its word under EXTRA_PRODUCT_NAME, not by an id.
                startActivity(new Intent(CommodityDictionaryActivity.this, EditCommodityActivity.class).putExtra(ComConst.EXTRA_PRODUCT_NAME, adapter.getItem(position).commodityName));
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle icon in line with the drawer after state is restored.
        drawerToggle.syncState();
    }

    /** The editor saves as it closes, so the list is read again on every return. */
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so each resume shows the list once, not appended to the previous one.
        adapter.clear();
        adapter.addAll(Commodity.getCommodities());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.commodity_dictionary, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than the add action go to the default handling.
        if (item.getItemId() != R.id.action_add_commodity)
            return super.onOptionsItemSelected(item);
        startActivity(new Intent(this, EditCommodityActivity.class));
        return true;
    }
}
