/*
 * Copies the text of a commodity name field into the edited commodity held in that field's tag,
 * finding the field through the owning adapter's editor map.
 */
package unnamed;

import android.text.Editable;
import android.widget.EditText;

import com.brarorex.app.EditCommodityActivity;
import com.brarorex.app.SimpleTextWatcher;

final class CommodityNameWatcher extends SimpleTextWatcher {
    final EditedCommodityAdapter owner;

    CommodityNameWatcher(EditedCommodityAdapter editedCommodityAdapter, int pos, EditText editText) {
        super();
        owner = editedCommodityAdapter;

        (new Object[1])[0] = ((EditCommodityActivity.EditedCommodity)editedCommodityAdapter.getItem(pos)).modified.commodityName;

        // The field is stored under this watcher as its key, because afterTextChanged receives
        // only the text and not the view.
        editedCommodityAdapter.nameEditors.put(this, editText);
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Skipped while the adapter is setting the text itself.
        if (!owner.updating) {
            (new Object[1])[0] = editable.toString();

            EditCommodityActivity.EditedCommodity item = (EditCommodityActivity.EditedCommodity) ((EditText)owner.nameEditors.get(this)).getTag();
            item.modified.commodityName = editable.toString();
        }
    }
}
