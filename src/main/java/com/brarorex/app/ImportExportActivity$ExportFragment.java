/*
 * Builds the export tab's view, with one checked box per exported sheet plus a warning line, and
 * starts ExportTask from its button. The views and boxes stay in fields so the static accessors
 * can hand them to code outside the fragment. refresh recounts the locked receipts whenever it is
 * called.
 */
package com.brarorex.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brarorex.app.db.receipt.ReceiptCursor;
import com.brarorex.app.db.receipt.ReceiptSelection;
import com.brarorex.sync.XlsxSync;

import unnamed.ExportTask;

/**
 * The export tab: the sheets to write, a warning on locked receipts and the export button, which
 * runs ExportTask.
 */
public class ImportExportActivity$ExportFragment extends Fragment
{
    private View contentView;
    private CheckBox[] checkBoxes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        contentView = inflater.inflate(R.layout.fragment_export, container, false);
        ViewGroup sheets = (ViewGroup) contentView.findViewById(R.id.export_sheets);
        String[] names = getResources().getStringArray(R.array.xlsx_sheet_names);
        // One box per exported sheet, labelled by position from xlsx_sheet_names, which needs at
        // least that many entries; every sheet starts selected.
        checkBoxes = new CheckBox[XlsxSync.EXPORT_SHEET_COUNT];
        for (int i = 0; i < checkBoxes.length; i++) {
            checkBoxes[i] = new CheckBox(getActivity());
            checkBoxes[i].setText(names[i]);
            checkBoxes[i].setChecked(true);
            sheets.addView(checkBoxes[i]);
        }
        contentView.findViewById(R.id.export_button).setOnClickListener(v -> new ExportTask(this, (byte) 0).execute());
        // The warning is counted while the view is built, before it is returned.
        refresh(this);
        return contentView;
    }

    /** Shows how many locked receipts will be written with their item names hidden. */
    public static void refresh(ImportExportActivity$ExportFragment f)
    {
        // Only the count is needed, so the cursor is closed at once.
        ReceiptCursor c = new ReceiptSelection().locked(true).query(BraroRexApp.mContext.getContentResolver());
        int n = c.getCount();
        c.close();
        TextView warning = (TextView) f.contentView.findViewById(R.id.export_locked_warning);
        // The count is both the plural quantity and the format argument: with 3 locked receipts,
        // the form for 3 is chosen and shows 3.
        warning.setText(BraroRexApp.mContext.getResources().getQuantityString(R.plurals.locked_export_warning, n, n));
        // With no receipt locked, the warning is hidden.
        warning.setVisibility(n == 0 ? View.GONE : View.VISIBLE);
    }

    public static View getProgressView(ImportExportActivity$ExportFragment f) { return f.contentView.findViewById(R.id.export_progress); }

    public static View getProgressText(ImportExportActivity$ExportFragment f) { return f.contentView.findViewById(R.id.export_progress_text); }

    public static View getContentView(ImportExportActivity$ExportFragment f) { return f.contentView; }

    public static CheckBox[] getCheckBoxes(ImportExportActivity$ExportFragment f) { return f.checkBoxes; }
}
