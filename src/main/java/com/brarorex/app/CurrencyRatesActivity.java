/*
 * Shows the stored currency exchange rates, newest exchange_date first, in a list backed by a
 * cursor opened in onCreate, with the app's navigation drawer beside it. The toolbar action asks
 * ExchangeRateDownloadManager to fetch rates. Because the activity is registered as that manager's
 * listener, each download state change makes the adapter redraw. onDestroy unregisters the
 * listener and closes the cursor, so both last as long as the activity.
 */
package com.brarorex.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.brarorex.app.db.currencyrate.CurrencyRateCursor;
import com.brarorex.app.db.currencyrate.CurrencyRateSelection;
import com.brarorex.math.ExchangeRateDownloadManager;

public class CurrencyRatesActivity extends ActionBarActivity implements ExchangeRateDownloadManager.RateDownloadListener
{

    private unnamed.CurrencyRateAdapter currencyRateAdapter;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Held so that onDestroy can close the cursor the adapter reads from.
     */
    private CurrencyRateCursor currencyRateCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_currency_rates);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawerLayout = ((DrawerLayout) findViewById(R.id.main_drawer_layout));
        final ListView drawer = (ListView) findViewById(R.id.left_drawer);
        // Drawer items come from BraroRexDrawer, which also handles item clicks and is given the
        // drawer layout.
        drawer.setAdapter(BraroRexDrawer.getAdapter(this));
        drawer.setOnItemClickListener(new BraroRexDrawer(this, drawer, drawerLayout));

        // The toggle puts the drawer icon on the toolbar; it is synced in onPostCreate and told of
        // configuration changes so it stays in step with the drawer.
        drawerToggle = new DrawerToggle(this, this, drawerLayout, toolbar);
        drawerLayout.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Every rate row is selected (null selection) and ordered by exchange_date, newest first.
        CurrencyRateCursor cursor =
                new CurrencyRateSelection().query(BraroRexApp.mContext.getContentResolver(),
                        null, "exchange_date desc");
        currencyRateCursor = cursor;
        currencyRateAdapter = new unnamed.CurrencyRateAdapter(this, this, cursor);

        ((ListView) findViewById(R.id.currency_rates_list)).setAdapter(currencyRateAdapter);

        // Paired with unregisterListener in onDestroy; from here on onDownloadStateChanged is
        // called when the download state changes.
        ExchangeRateDownloadManager.getInstance().registerListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.currency_rates_activity_top_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if(id == R.id.action_fetch_exchange_rates)
        {
            ExchangeRateDownloadManager.getInstance().tryLoadRates(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawerLayout = ((DrawerLayout) findViewById(R.id.main_drawer_layout));
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if(drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawers();
        } else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy()
    {
        ExchangeRateDownloadManager.getInstance().unregisterListener(this);
        if(currencyRateCursor != null)
        {
            currencyRateCursor.close();
        }
        super.onDestroy();
    }

    @Override
    public void onDownloadStateChanged()
    {
        // Only notifies the adapter; the cursor itself is not re-queried here.
        currencyRateAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart()
    {
        FlurryUtil.logEvent("Currency rates screen");
        super.onStart();
    }


    /**
     * Passes drawer_open and drawer_close to ActionBarDrawerToggle as the accessibility
     * descriptions for the open and closed states.
     */
    private static final class DrawerToggle extends ActionBarDrawerToggle
    {

        private final CurrencyRatesActivity activity;

        DrawerToggle(CurrencyRatesActivity activity, Activity activity1, DrawerLayout drawerLayout,
                     Toolbar toolbar)
        {
            super(activity1, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
            this.activity = activity;
        }

        public final void onDrawerOpened(View drawerView)
        {
            super.onDrawerOpened(drawerView);
        }
    }

}
