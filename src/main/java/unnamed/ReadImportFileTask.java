/*
 * Reads an import file in the background and hands the resulting import info to the import
 * fragment. Before reading, the fragment is told that reading started and its import info is
 * cleared; afterwards it is told that the task finished. A failed read still leaves the fragment
 * an import info, one holding only the file's Uri and the error text.
 */
package unnamed;

import android.net.Uri;
import android.os.AsyncTask;

import com.brarorex.app.ImportExportActivity$ImportFragment;
import com.brarorex.sync.XlsxSync;

public final class ReadImportFileTask extends AsyncTask {
    final ImportExportActivity$ImportFragment fragment;

    @Override
    protected final void onPreExecute()
    {
        ImportExportActivity$ImportFragment.onReadStarted(fragment);
        ImportExportActivity$ImportFragment.setImportInfo(fragment, null);
    }

    @Override
    protected final Object doInBackground(Object params[])
    {
        // Only the first Uri is read, and the task must be started with Uri parameters.
        Uri uris[] = (Uri[])params;
        return readFile(uris);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        ImportExportActivity$ImportFragment.onTaskFinished(fragment);
    }

    private Void readFile(Uri uris[])
    {
        try
        {
            XlsxSync.readFromFile(uris[0]);
            // On success the fragment gets XlsxSync's current import info as filled in by the
            // read.
            ImportExportActivity$ImportFragment.setImportInfo(fragment, XlsxSync.currentImportInfo);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ImportExportActivity$ImportFragment.setImportInfo(fragment, new XlsxSync.ImportInfo());
            ImportExportActivity$ImportFragment.currentImportInfo(fragment).fileUri = uris[0];
            // The error text is the exception's message, or its class name when the message is
            // null.
            ImportExportActivity$ImportFragment.currentImportInfo(fragment).error = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
        }
        return null;
    }

    private ReadImportFileTask(ImportExportActivity$ImportFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    public ReadImportFileTask(ImportExportActivity$ImportFragment fragment, byte ignored)
    {
        this(fragment);
    }
}
