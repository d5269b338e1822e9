/*
 * Sets up a two-page pager with tabs, export on page 0 and import on page 1, and links the import
 * fragment to the export fragment so an import can refresh it. Both fragments are created in every
 * onCreate. The pager adapter calls getItem only when the fragment manager holds no page yet;
 * after a recreation it hands back the restored fragments, so instantiateItem relinks the pair
 * that is actually shown.
 */
package com.brarorex.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.example.android.common.view.SlidingTabLayout;

/**
 * Export of the data to an xlsx file and import from one, on two tabs.
 */
public class ImportExportActivity extends ActionBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_export);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.title_activity_import_export);
        final ImportExportActivity$ExportFragment export = new ImportExportActivity$ExportFragment();
        final ImportExportActivity$ImportFragment imp = new ImportExportActivity$ImportFragment();
        // This link holds on a fresh start, when getItem supplies these instances.
        imp.exportFragment = export;
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() { return 2; }

            @Override
            public Fragment getItem(int position) { return position == 0 ? export : imp; }

            // The fragments the adapter last returned for each page, restored or new.
            private ImportExportActivity$ExportFragment exportShown;
            private ImportExportActivity$ImportFragment importShown;

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object item = super.instantiateItem(container, position);
                if (item instanceof ImportExportActivity$ExportFragment)
                    exportShown = (ImportExportActivity$ExportFragment) item;
                else if (item instanceof ImportExportActivity$ImportFragment)
                    importShown = (ImportExportActivity$ImportFragment) item;
                // Linking waits until both pages are instantiated.
                if (importShown != null && exportShown != null)
                    importShown.exportFragment = exportShown;
                return item;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Page 0 is export and page 1 import, as in getItem.
                return getString(position == 0 ? R.string.export_expenditures : R.string.import_expenditures);
            }
        });
        ((SlidingTabLayout) findViewById(R.id.sliding_tabs)).setViewPager(pager);
    }
}
