/*
 * Shows receipts in an expandable list that can be narrowed by search text, by a category with its
 * direct subcategories, and by a period. A totals line sits above the list, and two buttons name
 * the current category and period. Every filter change goes through adapter.setFilter with all
 * three values, and the values not being changed are read back from the adapter's searchText,
 * categories and period fields, so the adapter holds the filter state. Filters come from the
 * launching intent, the search view, the category dialog and the period dialog, and a content
 * observer refilters after data changes. The nested fragment shows the same adapter type with no
 * filter.
 */
package com.brarorex.app.analysis;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brarorex.app.CategorySelectorActivity;
import com.brarorex.app.ComConst;
import com.brarorex.app.ConfirmReceiptActivity;
import com.brarorex.app.BraroRexApp;
import com.brarorex.app.BraroRexDrawer;
import com.brarorex.app.FlurryUtil;
import com.brarorex.app.R;
import com.brarorex.app.db.category.CategoryColumns;
import com.brarorex.app.db.receipt.ReceiptColumns;
import com.brarorex.app.db.receiptitem.ReceiptItemColumns;
import com.brarorex.math.Category;

import java.util.ArrayList;
import java.util.List;

import unnamed.ReceiptCursorTreeAdapter;

/**
 * Needs a layout with toolbar, listView, drawer_layout, drawerList, summaryText and the two filter
 * buttons; onCategoryClick and onPeriodClick are public and take a View, the shape used by onClick
 * handlers named in a layout.
 */
public class ExpendituresListActivity extends ActionBarActivity {


    /**
     * Package-visible and read by the observer, the dialogs and the search listener; it is created
     * in onCreate before anything else touches it.
     */
    ReceiptCursorTreeAdapter adapter;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Kept so that onDestroy can unregister the same instance that onCreate registered for three
     * URIs.
     */
    private ContentObserver contentObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_expenditures);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.listView);
        listView.setGroupIndicator(null);
        listView.setDivider(null);
        adapter = new ReceiptCursorTreeAdapter(this, false);
        // A search action or any of the query, category or period extras means the screen opens
        // already filtered; otherwise it starts with no filter. The check runs before setAdapter,
        // so the filter is set before the list first binds.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())
                || getIntent().getStringExtra(SearchManager.QUERY) != null
                || getIntent().getSerializableExtra("com.brarorex.app.CATEGORY_ID") != null
                || getIntent().getSerializableExtra("com.brarorex.app.PERIOD") != null) {
            handleIntent(getIntent());
        } else {
            adapter.setFilter(null, null, null);
            updateSummary();
        }
        listView.setAdapter(adapter);
        registerForContextMenu(listView);

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        final ListView drawerList = (ListView) findViewById(R.id.drawerList);

        drawerList.setAdapter(BraroRexDrawer.getAdapter(this));

        // The click listener is given the drawer list and its layout, and the list's adapter comes
        // from the same drawer class.
        drawerList.setOnItemClickListener(new BraroRexDrawer(this, drawerList, drawerLayout));

        // The toggle ties the toolbar's home icon to the drawer; it is also given configuration
        // changes and synced in onPostCreate, which keeps its icon matching the drawer's state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.action_open_drawer, R.string.action_close_drawer);
        drawerLayout.setDrawerListener(drawerToggle);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Reloads the list and its buttons a second after receipts, items or categories change
        contentObserver = new ContentObserver(new Handler()) {
            private boolean pending = false;

            @Override
            public void onChange(boolean selfChange, Uri uri) {

                if (!pending) {
                    // The reload runs 1000 ms later on the thread that created this Handler, which
                    // is the main thread because onChange is delivered through the Handler given
                    // to the observer.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        if (adapter.period != null)
                        {
                            // Passing the period its own stored selection through setPeriod
                            // re-applies that choice at reload time, before the same object goes
                            // back into setFilter.
                            adapter.period.setPeriod(adapter.period.period);
                        }
                        // Search text and categories are passed back unchanged, so a reload keeps
                        // the user's current filters.
                        adapter.setFilter(adapter.searchText, adapter.categories, adapter.period);
                        updateCategoryButton();
                        updatePeriodButton();
                        updateSummary();
                        }
                    }, 1000);
                }


            }
        };

        getContentResolver().registerContentObserver(ReceiptColumns.CONTENT_URI, true, contentObserver);
        getContentResolver().registerContentObserver(ReceiptItemColumns.CONTENT_URI, true, contentObserver);
        getContentResolver().registerContentObserver(CategoryColumns.CONTENT_URI, true, contentObserver);
    }


    /**
     * Reads the totals from the adapter, so it must run after each setFilter for the header to
     * match the list.
     */
    final void updateSummary() {
        TextView headerText = (TextView) findViewById(R.id.summaryText);
        headerText.setText(adapter.getTotalsText());
    }

    /**
     * The chosen category always comes first in the list built by findCategoryWithChildren, so
     * element 0 names the button; a null or empty list gives -1 and the fixed all-categories
     * label.
     */
    final void updateCategoryButton() {
        long categoryId = adapter.categories != null && adapter.categories.size() > 0 ?
                adapter.categories.get(0).id
                : -1;
        Button categoryButton = (Button) findViewById(R.id.listCategoryButton);
        if (categoryId == -1) {
            categoryButton.setText("Все категории");
        } else {
            categoryButton.setText(Category.getCategoryById(categoryId).name);
        }
    }

    /**
     * A null period means no period filter and shows the fixed all-time label; otherwise the
     * period supplies its own name.
     */
    final void updatePeriodButton() {
        Button periodButton = (Button) findViewById(R.id.listPeriodButton);
        periodButton.setText(adapter.period != null ? adapter.period.getPeriodName() :"За всё время");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        SearchManager searchmanager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The item's action view must be the support SearchView, or this cast throws.
        android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setSearchableInfo(searchmanager.getSearchableInfo(getComponentName()));
        // When the screen was opened by a search, the field is expanded and shows the same query;
        // false sets the text without submitting it again.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            menu.findItem(R.id.search).expandActionView();
            searchView.setQuery(getIntent().getStringExtra(SearchManager.QUERY), false);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to SearchView's default handling, which sends
                // a search intent built from the searchable info set above.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke refilters by the new text while keeping the current categories
                // and period; a cleared field gives an empty string, not null.
                adapter.setFilter(newText, adapter.categories, adapter.period);
                adapter.notifyDataSetChanged();
                updateSummary();
                return false;
            }
        });
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // Applies any filters the new intent carries, then tells the list to redraw.
        handleIntent(intent);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the three values from the intent; each is null when absent. A search action applies
     * the filter and summary but leaves both buttons as they are, while a non-search intent with
     * any extra also refreshes both buttons. An intent with none of them changes no filter, so the
     * list keeps what it showed.
     */
    private void handleIntent(Intent intent) {
        String searchText = null;
        AnalyticDataProvider.PeriodParameters period = null;
        Long categoryId = null;

        searchText = intent.getStringExtra(SearchManager.QUERY);
        period = (AnalyticDataProvider.PeriodParameters) intent.getSerializableExtra("com.brarorex.app.PERIOD");
        // The category extra must be a Long; any other serializable type makes this cast throw.
        categoryId = (Long) intent.getSerializableExtra("com.brarorex.app.CATEGORY_ID");

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // A search without extras passes null category and period here, so it also drops any
            // category or period filter set earlier.
            List<Category> filterCategories = findCategoryWithChildren(categoryId);
            adapter.setFilter(searchText, filterCategories, period);
            updateSummary();
        } else if (searchText != null || period != null || categoryId != null) {
            List<Category> filterCategories = findCategoryWithChildren(categoryId);
            adapter.setFilter(searchText, filterCategories, period);
            updateSummary();
            updateCategoryButton();
            updatePeriodButton();

        } else {
            updateSummary();
        }
    }

    @Override
    public void onBackPressed() {
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)){
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        // Packed positions of both groups and children give their group, so a long press on an
        // item row opens its whole receipt; the group id is sent as the receipt row id.
        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        Intent intent = new Intent(this, ConfirmReceiptActivity.class);
        intent.putExtra("com.brarorex.app.RECEIPT_ROW_ID", adapter.getGroupId(groupPos));
        startActivityForResult(intent, ComConst.REQUEST_EDIT_RECEIPT);

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        Object tag = info.targetView.getTag();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_list_item, menu);
    }


    public void onCategoryClick(View v) {
        // The picked id becomes the category plus its direct children, while the search text and
        // period stay as they were.
        CategorySelectorActivity.getDialog(this, true, false, true, new CategorySelectorActivity.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(long id) {

                // If the picker reports -1, this yields null, which clears the category filter and
                // resets the button to the all-categories label.
                List<Category> filterCategories = findCategoryWithChildren(id);
                adapter.setFilter(adapter.searchText, filterCategories, adapter.period);
                updateCategoryButton();
                updateSummary();
            }
        }).show();
    }

    public void onPeriodClick(View v) {
        // The dialog preselects the current period index, or 7 when none is set, and closes on
        // selection. The listener changes the adapter's existing PeriodParameters in place and
        // creates a new one only when none exists yet, then passes it to setFilter with the
        // unchanged text and categories.
        new MaterialDialog.Builder(this)
                .title("Выбор периода")
                .positiveText("OK")
                .positiveColorRes(R.color.colorAccent)
                .negativeText("Отмена")
                .negativeColorRes(R.color.colorAccent)
                .autoDismiss(true)
                .items(R.array.period_array)
                .itemsCallbackSingleChoice(adapter.period != null ? adapter.period.getPeriod() : 7,
                        new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                AnalyticDataProvider.PeriodParameters period = adapter.period;
                                if (period == null) {
                                    period = new AnalyticDataProvider.PeriodParameters();
                                }
                                // which is the tapped row's index in period_array; getPeriod reads
                                // it back above to preselect the same row next time.
                                period.setPeriod(which);
                                adapter.setFilter(adapter.searchText, adapter.categories, period);
                                updatePeriodButton();
                                updateSummary();
                            }
                        })
                .build().
                show();
    }

    // Returns the category and its direct subcategories, or null when no category is chosen
    static List<Category> findCategoryWithChildren(Long categoryId) {
        List<Category> filterCategories = null;
        // Example: for id 5, with categories 6 and 7 whose parent is 5 and category 8 whose parent
        // is 6, the result is [5, 6, 7]; 8 is left out because only the direct parent is compared.
        // Both null and -1 mean no category.
        if (categoryId != null && categoryId != -1) {
            filterCategories = new ArrayList<Category>();
            filterCategories.add(Category.getCategoryById(categoryId));
            for (Category category : Category.getCategories()) {
                // equals on the boxed Long compares by value, so ids match by number rather than
                // by object identity.
                if (category.getParent() != null && categoryId.equals(category.getParent().id)) {
                    filterCategories.add(category);
                }
            }
        }

        return filterCategories;
    }

    @Override
    protected void onDestroy() {
        // One call removes the observer from all three URIs it was registered for in onCreate.
        getContentResolver().unregisterContentObserver(contentObserver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Logs on every start, so coming back to the screen from another activity logs again.
        FlurryUtil.logEvent("List expenditures screen");
        super.onStart();
    }


    /**
     * Shows receipts with no filter, search or summary; its adapter is built with true where the
     * activity passes false.
     */
    public static class ExpendituresListFragment extends Fragment {

        ExpandableListView listView;
        ReceiptCursorTreeAdapter adapter;
        private ContentObserver contentObserver;

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            listView = new ExpandableListView(getActivity());

            listView.setGroupIndicator(null);
            listView.setDivider(null);
            adapter = new ReceiptCursorTreeAdapter(getActivity(), true);
            listView.setAdapter(adapter);
            ViewGroup.LayoutParams listParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            listView.setLayoutParams(listParams);

            registerForContextMenu(listView);

            // Reloads the list a second after receipts, items or categories change
            contentObserver = new ContentObserver(new Handler()) {
                private boolean pending = false;

                @Override
                public void onChange(boolean selfChange, Uri uri) {

                    if (!pending) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Unlike the activity's observer, a reload here always resets the
                                // filter to none.
                                adapter.setFilter(null, null, null);
                            }
                        }, 1000);
                    }


                }
            };


            // Registration goes through the application context's resolver and is undone in
            // onDestroyView, so each view created here has its observer removed when that view is
            // destroyed.
            BraroRexApp.mContext.getContentResolver().registerContentObserver(ReceiptColumns.CONTENT_URI, true, contentObserver);
            BraroRexApp.mContext.getContentResolver().registerContentObserver(ReceiptItemColumns.CONTENT_URI, true, contentObserver);
            BraroRexApp.mContext.getContentResolver().registerContentObserver(CategoryColumns.CONTENT_URI, true, contentObserver);


            return listView;
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            Intent intent = new Intent(getActivity(), ConfirmReceiptActivity.class);
            intent.putExtra("com.brarorex.app.RECEIPT_ROW_ID", adapter.getGroupId(groupPos));
            // Started through the host activity, so the result goes to the activity's
            // onActivityResult rather than to this fragment.
            getActivity().startActivityForResult(intent, ComConst.REQUEST_EDIT_RECEIPT);

            return true;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);

            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            Object tag = info.targetView.getTag();
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.menu_list_item, menu);
        }

        @Override
        public void onDestroyView() {
            BraroRexApp.mContext.getContentResolver().unregisterContentObserver(contentObserver);
            super.onDestroyView();
        }
    }
}
