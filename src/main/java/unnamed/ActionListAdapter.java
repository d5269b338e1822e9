/*
 * Turns an array of ListEntry rows into a list that mixes header rows and clickable item rows.
 * Headers and items have separate layouts and separate view types, so a recycled view passed back
 * to getView always matches the kind of entry at that position. Header rows report as disabled, so
 * only item rows respond to clicks.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.R;

public final class ActionListAdapter extends ArrayAdapter {
    public ActionListAdapter(Context context, ListEntry actions[]) {
        // getView does not call the superclass and inflates its own layouts, so the -1 resource id
        // is not needed for rows.
        super(context, -1, actions);
    }

    @Override
    public final boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position, which is what keeps
        // header rows from being clicked.
        return false;
    }

    @Override
    public final View getView(int pos, View view, ViewGroup parent) {
        ListEntry entry = (ListEntry) getItem(pos);
        if (view == null) {
            // Rows are inflated through the application context with a null root, not through the
            // passed parent.
            LayoutInflater inflater = (LayoutInflater) BraroRexApp.mContext
                    .getSystemService("layout_inflater");
            if (entry.header) {
                view = inflater.inflate(R.layout.option_list_header, null);
            } else {
                view = inflater.inflate(R.layout.option_list_item, null);
            }
        }
        ((TextView) view.findViewById(android.R.id.text1))
                .setText(entry.label);
        if (entry.header) {
            // Only headers past position 0 show the divider; the header at position 0 hides it.
            view.findViewById(R.id.optionHeaderDivider).setVisibility(
                    pos != 0 ? View.VISIBLE : View.GONE);
        } else {
            ((ImageView) view.findViewById(R.id.optionIcon))
                    .setImageDrawable(entry.icon);
        }
        return view;
    }

    @Override
    public final boolean isEnabled(int pos) {
        ListEntry entry = (ListEntry) getItem(pos);
        return !entry.header;
    }

    @Override
    public final int getItemViewType(int pos) {
        ListEntry entry = (ListEntry) getItem(pos);
        // Items are type 0 and headers are type 1, which must stay below the 2 returned by
        // getViewTypeCount.
        return !entry.header ? 0 : 1;
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }
}
