/*
 * Lists the commodities being edited, each row holding a name field and a category spinner, and
 * all spinners share one CategorySpinnerAdapter. Listeners are attached only when a row is first
 * inflated. They find their widget through the nameEditors and spinnerSelections maps, and the
 * edited commodity through that widget's tag. getView refills a row with updating set, so the
 * listeners ignore its own changes, and then retags the widgets with the row's current commodity.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.brarorex.app.EditCommodityActivity;
import com.brarorex.app.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EditedCommodityAdapter extends ArrayAdapter {
    final EditCommodityActivity activity;
    CategorySpinnerAdapter categoryAdapter;
    Map nameEditors = new HashMap();
    Map spinnerSelections = new HashMap();
    /**
     * True only while getView writes a row's values; listeners check it to tell user edits apart
     * from refills.
     */
    boolean updating = false;

    public EditedCommodityAdapter(EditCommodityActivity act, Context context, List commodities) {
        super(context, 0, commodities);
        this.activity = act;
        categoryAdapter = new CategorySpinnerAdapter(activity, context);
    }

    @Override
    public final View getView(int pos, View view, ViewGroup parent) {
        if (view == null) {
            view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.commodity_edit_list_item, null);
            Spinner spinner = (Spinner) view.findViewById(R.id.categorySpinner);
            spinner.setAdapter(categoryAdapter);
            spinner.setOnItemSelectedListener(new CategorySelectionListener(this, pos, spinner));

            EditText editText = (EditText) view.findViewById(R.id.commodityName);
            editText.addTextChangedListener(new CommodityNameWatcher(this, pos, editText));
        }

        EditCommodityActivity.EditedCommodity item = (EditCommodityActivity.EditedCommodity) getItem(pos);
        EditText editName = (EditText) view.findViewById(R.id.commodityName);
        Spinner spinner = (Spinner) view.findViewById(R.id.categorySpinner);

        // The finally block clears the flag even if filling the row throws, so later user edits
        // are not ignored.
        updating = true;
        try {
            editName.setText(item.modified.commodityName);
            if (item.modified.commodityCategoryId == null)
                spinner.setSelection(0);
            else if (item.modified.commodityCategoryId != -1) {
                int selIdx = -1;
                for (int i = 0; i < categoryAdapter.getCount(); i++) {
                    CategoryItem ci = (CategoryItem) categoryAdapter.getItem(i);
                    if ((item.modified.commodityCategoryId == null && ci.categoryId == null) ||
                            (item.modified.commodityCategoryId != null && item.modified.commodityCategoryId.equals(ci.categoryId))) {
                        selIdx = i;
                        break;
                    }
                }
                spinner.setSelection(selIdx < 0 ? 0 : selIdx);
            }
            else {
                spinner.setSelection(1);
            }
        } finally {
            updating = false;
        }
        // Tags are set on every call, so a recycled row's listeners write to the commodity now
        // shown, not the one the row was first inflated for.
        editName.setTag(item);
        spinner.setTag(item);
        return view;
    }
}
