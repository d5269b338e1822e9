/*
 * Shows every category from Category.getCategories in a flat list, with subcategories indented and
 * each row carrying its icon. The list is refilled in onResume, so edits made in
 * EditCategoryActivity appear on return. Taps and the add action start that editor, with or
 * without a category id. The screen also hosts the shared navigation drawer and its toolbar
 * toggle.
 */
package com.brarorex.app;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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

import com.brarorex.math.Category;

/**
 * The category tree: each top-level category followed by its subcategories, indented. A tap opens
 * the category in EditCategoryActivity, the add action opens it empty.
 */
public class CategoryDictionaryActivity extends ActionBarActivity {
    /**
     * Filled only in onResume, so it is empty between onCreate and the first resume.
     */
    private ArrayAdapter<Category> adapter;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_dictionary);
        setTitle(R.string.title_activity_category_dictionary);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(BraroRexDrawer.getAdapter(this));
        drawerList.setOnItemClickListener(new BraroRexDrawer(this, drawerList, drawerLayout));
        // The toggle draws the drawer icon in the toolbar and follows the drawer through the
        // listener set next.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        adapter = new ArrayAdapter<Category>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                Category category = getItem(position);
                // A category with a parent is a subcategory and gets eight spaces before its name;
                // the order of rows is the order getCategories returns.
                view.setText(category.getParent() == null ? category.name : "        " + category.name);
                // The icon bitmap is wrapped so it sits left of the text at its own size.
                view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), category.getIconBitmap()), null, null, null);
                return view;
            }
        };
        ListView listView = (ListView) findViewById(R.id.category_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped category is passed by its id under EXTRA_CATEGORY_ID.
                startActivity(new Intent(CategoryDictionaryActivity.this, EditCategoryActivity.class).putExtra(ComConst.EXTRA_CATEGORY_ID, adapter.getItem(position).id));
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the toggle icon to the drawer state once the activity's state has been restored.
        drawerToggle.syncState();
    }

    /** The editor saves as it closes, so the tree is read again on every return. */
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so rows are not added twice across resumes.
        adapter.clear();
        adapter.addAll(Category.getCategories());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.categories_dictionary, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than the add action go to the default handling.
        if (item.getItemId() != R.id.action_add_category)
            return super.onOptionsItemSelected(item);
        startActivity(new Intent(this, EditCategoryActivity.class));
        return true;
    }
}
