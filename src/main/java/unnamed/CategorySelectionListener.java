/*
 * Writes a spinner's chosen category back into the commodity being edited. The listener registers
 * itself in the owning adapter's spinner map. On each selection it finds its spinner in that map,
 * takes the edited commodity from the spinner's tag and sets the category id.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.brarorex.app.EditCommodityActivity;

final class CategorySelectionListener implements AdapterView.OnItemSelectedListener {
    final EditedCommodityAdapter owner;

    CategorySelectionListener(EditedCommodityAdapter editedCommodityAdapter, int pos, Spinner spinner) {
        super();
        owner = editedCommodityAdapter;

        (new Object[1])[0] = ((EditCommodityActivity.EditedCommodity)editedCommodityAdapter.getItem(pos)).modified.commodityName;

        editedCommodityAdapter.spinnerSelections.put(
                this,
                spinner);
    }

    @Override
    public final void onItemSelected(AdapterView spinner, View view, int pos, long id) {
        // Selections made while the adapter is filling a row are ignored, so loading a row does
        // not write its own values back.
        if (!owner.updating) {
            Spinner _spinner = (Spinner)owner.spinnerSelections.get(this);
            EditCommodityActivity.EditedCommodity item = (EditCommodityActivity.EditedCommodity)_spinner.getTag();
            // Positions 0 and 1 are the null and -1 entries that CategorySpinnerAdapter puts
            // first; later positions carry a real category id.
            if (pos == 0) {
                item.modified.setCategoryId(null);
            } else if (pos == 1)
                item.modified.setCategoryId(Long.valueOf(-1));
            else {
                CategoryItem categoryItem = (CategoryItem) owner.categoryAdapter.getItem(pos);
                item.modified.setCategoryId(categoryItem.categoryId);
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
