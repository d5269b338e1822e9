/*
 * Drives the import tab: the choose button opens a file picker, the picked file is read by
 * ReadImportFileTask, and the import button runs ImportTask, both on this fragment. The static
 * methods let code outside the fragment store the read result, mark work as started and end it.
 * Ending clears the busy state and rebuilds the sheet rows from that result. The rows' checkboxes
 * write the chosen sheets into the same ImportInfo that currentImportInfo hands out.
 */
package com.brarorex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brarorex.sync.XlsxSync;

import unnamed.ImportTask;
import unnamed.ReadImportFileTask;

/**
 * The import tab: a file is chosen and read (ReadImportFileTask), what it would change is shown
 * per sheet with a checkbox to import that sheet, and the import button runs ImportTask.
 */
public class ImportExportActivity$ImportFragment extends Fragment
{
    /**
     * Request code matched in onActivityResult for the file picker.
     */
    static final int REQUEST_FILE = 1;

    /**
     * Set by ImportExportActivity to the export tab and reached through getExportFragment.
     */
    ImportExportActivity$ExportFragment exportFragment;
    private XlsxSync.ImportInfo info;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_import, container, false);
        // Any MIME type may be picked; CATEGORY_OPENABLE limits the choice to content that can be
        // opened as a stream.
        view.findViewById(R.id.import_choose).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_FILE));
        view.findViewById(R.id.import_button).setOnClickListener(v -> new ImportTask(this, (byte) 0).execute());
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled pick or another request does nothing, and the previous info stays.
        if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK)
            new ReadImportFileTask(this, (byte) 0).execute(new Uri[] { data.getData() });
    }

    private void setBusy(boolean busy)
    {
        view.findViewById(R.id.import_progress).setVisibility(busy ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.import_choose).setEnabled(!busy);
        // The import button needs an idle tab and a read file with something to import.
        view.findViewById(R.id.import_button).setEnabled(!busy && info != null && info.hasDataToImport());
    }

    /** Shows the file, its error, and per sheet what the import would change. */
    private void showInfo()
    {
        ViewGroup sheets = (ViewGroup) view.findViewById(R.id.import_sheets);
        sheets.removeAllViews();
        // With no file read, the sheet rows stay empty.
        if (info == null)
            return;
        ((TextView) view.findViewById(R.id.import_info)).setText(info.fileUri.getLastPathSegment() + (info.error == null ? "" : "\n" + info.error));
        // Columns per sheet are new, changed, and third the deletions for expenditures or the
        // unchanged records for the other sheets. For example, three expenditure records that are
        // new, deleted in the file but already gone from the database, and with a changed item
        // give 1, 1, 0.
        int[][] n = new int[XlsxSync.IMPORT_SHEET_COUNT][3];
        for (XlsxSync.ExpenditureImportRecord r : info.expenditureRecords)
            if (r.isNew) n[0][0]++;
            else if (r.requiresDeletion) n[0][2] += r.isDeletedInDB ? 0 : 1;
            else if (r.isReceiptChanged || r.isItemChanged) n[0][1]++;
        for (XlsxSync.CategoryImportRecord r : info.categoryRecords)
            n[1][r.isNew ? 0 : r.isChanged() ? 1 : 2]++;
        for (XlsxSync.CommodityImportRecord r : info.commodityRecords)
            n[2][r.isNew ? 0 : r.isChanged ? 1 : 2]++;
        for (XlsxSync.SellerImportRecord r : info.sellerRecords)
            n[3][r.isNew ? 0 : r.isChanged ? 1 : 2]++;
        String[] names = getResources().getStringArray(R.array.xlsx_sheet_names);
        // These arrays and the rows of n follow the sheet order expenditures, categories,
        // commodities, sellers, joined by index i.
        String[] errors = { info.expendituresError, info.categoriesError, info.commoditiesError, info.sellersError };
        boolean[] can = { info.hasExpendituresToImport(), info.hasCategoriesToImport(), info.hasCommoditiesToImport(), info.hasSellersToImport() };
        boolean[] done = { info.expendituresImported, info.categoriesImported, info.commoditiesImported, info.sellersImported };
        boolean[] on = { info.importExpenditures, info.importCategories, info.importCommodities, info.importSellers };
        for (int i = 0; i < n.length; i++) {
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.item_import_sheet, sheets, false);
            CheckBox check = (CheckBox) row.findViewById(R.id.import_sheet_check);
            check.setText(names[i]);
            // The saved choice is set before the listener is attached, so restoring it writes
            // nothing back.
            check.setChecked(on[i]);
            // A sheet can be chosen only when it has data, no read error and has not been imported
            // yet.
            check.setEnabled(can[i] && errors[i] == null && !done[i]);
            final int sheet = i;
            check.setOnCheckedChangeListener((b, checked) -> {
                // Any sheet index not matched above falls to sellers.
                if (sheet == XlsxSync.SHEET_EXPENDITURES) info.importExpenditures = checked;
                else if (sheet == XlsxSync.SHEET_CATEGORIES) info.importCategories = checked;
                else if (sheet == XlsxSync.SHEET_COMMODITIES) info.importCommodities = checked;
                else info.importSellers = checked;
                // Busy state is kept as the progress view shows it; only the import button's
                // enabled state is worked out again.
                setBusy(view.findViewById(R.id.import_progress).getVisibility() == View.VISIBLE);
            });
            ((TextView) row.findViewById(R.id.import_sheet_info)).setText(errors[i] != null ? errors[i] : done[i] ? getString(R.string.import_sheet_imported)
                    : getString(i == 0 ? R.string.import_sheet_counts : R.string.import_sheet_counts_short, n[i][0], n[i][1], n[i][2]));
            sheets.addView(row);
        }
    }

    public static void onReadStarted(ImportExportActivity$ImportFragment f) { f.setBusy(true); }

    public static void onImportStarted(ImportExportActivity$ImportFragment f) { f.setBusy(true); }

    public static void onTaskFinished(ImportExportActivity$ImportFragment f)
    {
        // Busy is cleared before the rows are rebuilt from the latest info.
        f.setBusy(false);
        f.showInfo();
    }

    public static void setImportInfo(ImportExportActivity$ImportFragment f, XlsxSync.ImportInfo info) { f.info = info; }

    public static XlsxSync.ImportInfo currentImportInfo(ImportExportActivity$ImportFragment f) { return f.info; }

    /** The export tab to refresh after an import, while its view exists. */
    public static ImportExportActivity$ExportFragment getExportFragment(ImportExportActivity$ImportFragment f)
    {
        // Returns null while the export tab has no view, so nothing reaches its views before they
        // exist or after they are gone.
        return f.exportFragment != null && f.exportFragment.getView() != null ? f.exportFragment : null;
    }
}
