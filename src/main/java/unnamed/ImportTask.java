package unnamed;

import android.os.AsyncTask;

import com.brarorex.app.ImportExportActivity$ExportFragment;
import com.brarorex.app.ImportExportActivity$ImportFragment;
import com.brarorex.sync.XlsxSync;

/**
 * Imports the previously read file into the database, then updates both fragments.
 */
public final class ImportTask extends AsyncTask
{
    final ImportExportActivity$ImportFragment fragment;
    @Override
    protected final void onPreExecute()
    {
        ImportExportActivity$ImportFragment.onImportStarted(fragment);
    }

    @Override
    protected final Object doInBackground(Object params[])
    {
        return importToDb();
    }

    /**
     * Runs whether or not the import failed; a failure shows as the import info's error.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
        ImportExportActivity$ImportFragment.onTaskFinished(fragment);
        // The export fragment is refreshed only if one is linked.
        if(ImportExportActivity$ImportFragment.getExportFragment(fragment) != null)
            ImportExportActivity$ExportFragment.refresh(ImportExportActivity$ImportFragment.getExportFragment(fragment));
    }

    /**
     * Always returns null. A failure is printed and its message, or the class name when the
     * message is null, is set as the import info's error for the fragment to show.
     */
    private Void importToDb()
    {
        try
        {
            XlsxSync.importToDB();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ImportExportActivity$ImportFragment.currentImportInfo(fragment).error = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
        }
        return null;
    }

    private ImportTask(ImportExportActivity$ImportFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    public ImportTask(ImportExportActivity$ImportFragment fragment, byte ignored)
    {
        this(fragment);
    }
}
