/*
 * Lists every known category for a spinner, sorted by name, below two fixed entries.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.brarorex.app.EditCommodityActivity;
import com.brarorex.app.R;
import com.brarorex.math.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CategorySpinnerAdapter extends ArrayAdapter {
    final EditCommodityActivity activity;
    List<CategoryItem> items = new ArrayList();

    public CategorySpinnerAdapter(EditCommodityActivity act, Context context) {
        super(context, android.R.layout.simple_spinner_item);
        this.activity = act;
        setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        for (Category category : Category.getCategories())
            items.add(new CategoryItem(activity, category.id));

        // The sort happens before the special entries are added, so they stay at the top.
        Collections.sort(items);

        // Inserting -1 at index 0 and then null at index 0 leaves null at position 0 and -1 at
        // position 1, the order that CategorySelectionListener and EditedCommodityAdapter rely on.
        items.add(0, new CategoryItem(activity, Long.valueOf(-1)));
        items.add(0, new CategoryItem(activity, null));

        this.addAll(items);
    }
}
