/*
 * Supplies the main screen's pages. With no expenditures there is only a welcome page; otherwise
 * there are a category pie chart, the expenditure list and a stacked time chart. Whether the
 * welcome page shows is decided once, when the adapter is built, but the page count is checked
 * again on every call.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brarorex.app.MainActivity;
import com.brarorex.app.WelcomeFragment;
import com.brarorex.app.analysis.CategoryPieChartFragment;
import com.brarorex.app.analysis.CategoryStackedTimeChartFragment;
import com.brarorex.app.analysis.ExpendituresListActivity;

public final class MainPagerAdapter extends FragmentPagerAdapter
{
    public MainPagerAdapter(FragmentManager fragmentmanager)
    {
        super(fragmentmanager);
        showWelcome = !MainActivity.areAnyExpenditures();
    }

    @Override
    public final int getCount()
    {
        byte count;
        // Three pages when expenditures exist, one when there are none.
        if(MainActivity.areAnyExpenditures())
            count = 3;
        else
            count = 1;
        return count;
    }

    @Override
    public final Fragment getItem(int pos)
    {
        // Positions 1 and 2 map to the list and the stacked chart; any position outside 0 to 2
        // yields null.
        switch (pos)  {
            case 0:
                return showWelcome ? new WelcomeFragment() : new CategoryPieChartFragment();

            case 2:
                return new CategoryStackedTimeChartFragment();

            case 1:
                return new ExpendituresListActivity.ExpendituresListFragment();
        }

        return null;
    }

    @Override
    public final CharSequence getPageTitle(int pos)
    {
        switch (pos) {
            case 0:
                return showWelcome ? "Добро пожаловать!" : "Категории";

            case 1:
                return "Журнал";

            case 2:
                return "Периоды";

            case 3:
                return "Магазины";

            case 4:
                return "Календарь";

            case 5:
                return "Цены";
        }

        return null;
    }

    @Override
    public final long getItemId(int pos)
    {
        // FragmentPagerAdapter keys its cached fragments by this id, so the welcome page's 100
        // keeps it apart from the pie chart, whose id at position 0 is 0.
        return showWelcome ? 100L : pos;
    }

    /**
     * Static accessor for the flag fixed at construction.
     */
    public static boolean getShowWelcome(MainPagerAdapter adapter)
    {
        return adapter.showWelcome;
    }

    private boolean showWelcome = false;
}
