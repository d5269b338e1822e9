/*
 * Hosts the analysis reports screen: a toolbar set as the action bar in list-navigation mode, and
 * a navigation drawer filled and handled by BraroRexDrawer. Choosing the single list entry
 * replaces the report container with a fresh ExpendituresCategoryStructureFragment. An
 * ActionBarDrawerToggle ties the drawer to the toolbar icon and is kept in step through
 * onPostCreate, configuration changes and menu selection. The selected navigation index is saved
 * with the instance state and reselected on restore.
 */
package com.brarorex.app.analysis;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.OnNavigationListener;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brarorex.app.BraroRexDrawer;
import com.brarorex.app.R;

public class CommonReportsActivity extends ActionBarActivity implements OnNavigationListener {
    /**
     * Created in onCreate; the menu, configuration and post-create callbacks all rely on it being
     * set.
     */
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_analysis_common);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // List mode shows the adapter's entries as a spinner in the action bar; picking one calls
        // onNavigationItemSelected.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Only one report entry exists, and onNavigationItemSelected ignores the index, so any
        // selection loads the same fragment.
        ArrayAdapter<String> mSpinnerAdapter = new ArrayAdapter<>(actionBar.getThemedContext(),
                android.R.layout.simple_list_item_1, android.R.id.text1, new String[]{
                "Расходы по категориям"
        });

        actionBar.setListNavigationCallbacks(mSpinnerAdapter, this);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.analysis_drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(BraroRexDrawer.getAdapter(this));
        // The same BraroRexDrawer class supplies the drawer's adapter and handles clicks on its
        // rows.
        drawerList.setOnItemClickListener(new BraroRexDrawer(this, drawerList, drawer));

        // Registering the toggle as the drawer listener lets it animate the toolbar icon as the
        // drawer opens and closes.
        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.title_open_drawer, R.string.title_close_drawer);
        drawer.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key is written in onSaveInstanceState; reselecting the entry shows its report again
        // after recreation.
        if (savedInstanceState.containsKey("selected_navigation_item")) {
            getSupportActionBar().setSelectedNavigationItem(
                    savedInstanceState.getInt("selected_navigation_item"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_item", getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_analysis_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets first chance so the home icon opens the drawer; the update-charts item
        // is consumed with no further action here, and anything else goes to the superclass.
        return drawerToggle.onOptionsItemSelected(item)
                || item.getItemId() == R.id.menu_update_charts
                || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(int i, long l) {
        // Uses the platform fragment manager because ExpendituresCategoryStructureFragment extends
        // android.app.Fragment; each selection replaces the container with a new instance.
        getFragmentManager().beginTransaction()
                .replace(R.id.report_container, ExpendituresCategoryStructureFragment.newInstance())
                .commit();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration on to the toggle.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the toolbar icon match whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.analysis_drawer_layout);
        // Back first closes an open drawer and only leaves the screen when it is closed.
        if (drawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }
}
