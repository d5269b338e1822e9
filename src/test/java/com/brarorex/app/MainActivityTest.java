/*
 * Robolectric tests of the main screen: the pager shows a welcome page until a receipt is stored,
 * search hands its query to the expenditure list, and each drawer entry starts its screen.
 * ShadowSearchables replaces SearchManager's lookup so the toolbar's SearchView gets the
 * searchable settings declared in the manifest. A fresh MainActivity is built for each test by the
 * field initializer.
 */
package com.brarorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.brarorex.app.analysis.ExpendituresListActivity;
import com.brarorex.app.db.receipt.ReceiptContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Date;

import unnamed.ListEntry;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowSearchables.class)
public class MainActivityTest {
    /** The host's search manager knows no searchable activity: this one reads the manifest's. */
    @Implements(SearchManager.class)
    public static class ShadowSearchables {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, app), ClassParameter.from(ActivityInfo.class,
                            app.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA)), ClassParameter.from(int.class, 0));
        }
    }

    /**
     * JUnit makes a new test instance per test, so each test starts with a newly set-up activity.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void welcomePageUntilAReceiptIsStoredThenTabs() {
        PagerAdapter pages = ((ViewPager) main.findViewById(R.id.viewpager_main)).getAdapter();
        assertEquals(1, pages.getCount());
        assertEquals("Добро пожаловать!", pages.getPageTitle(0));
        assertNotNull(main.findViewById(R.id.welcome_receipt_text));

        // Storing a receipt and draining the looper switches the pager to three tabs. The adapter
        // is looked up again rather than reusing the earlier reference.
        new ReceiptContentValues().putSeller("ЛЕНТА").putReceiptDate(new Date()).putLocked(false).insert(main.getContentResolver());
        shadowOf(Looper.getMainLooper()).idle();
        pages = ((ViewPager) main.findViewById(R.id.viewpager_main)).getAdapter();
        assertEquals(3, pages.getCount());
        assertEquals("Категории Журнал Периоды", pages.getPageTitle(0) + " " + pages.getPageTitle(1) + " " + pages.getPageTitle(2));
        assertNull(main.findViewById(R.id.welcome_receipt_text));
    }

    @Test
    public void searchOpensTheExpenditureListWithTheQuery() {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.main_toolbar);
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_main_search));
        // Passing true submits the query, which starts the search activity.
        search.setQuery("молоко", true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ExpendituresListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("молоко", intent.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void drawerOpensEachBuiltScreen() {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Class type = ((ListEntry) drawer.getAdapter().getItem(i)).type;
            // Entries with no type and the entry for the main screen itself start nothing, so they
            // are skipped.
            if (type == null || type == MainActivity.class)
                continue;
            // The drawer is opened before each click so the test can check that choosing an entry
            // closes it.
            layout.openDrawer(drawer);
            shadowOf(drawer).performItemClick(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(layout.isDrawerOpen(drawer));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(type.getName(), intent.getComponent().getClassName());
            // The started screen is also built and set up from its intent, so a screen that
            // crashes on start fails the test.
            Robolectric.buildActivity(type, intent).setup();
        }
    }
}
