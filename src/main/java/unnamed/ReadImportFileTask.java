package unnamed;

import android.net.Uri;
import android.os.AsyncTask;

import com.brarorex.app.ImportExportActivity$ImportFragment;
import com.brarorex.sync.XlsxSync;

/**
 * Reads the chosen file and publishes its ImportInfo to the fragment.
 */
public final class ReadImportFileTask extends AsyncTask {
    final ImportExportActivity$ImportFragment fragment;

    @Override
    protected final void onPreExecute()
    {
        ImportExportActivity$ImportFragment.onReadStarted(fragment);
        // Clears earlier info before reading, so a stale result is never shown.
        ImportExportActivity$ImportFragment.setExportInfo(fragment, null);
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        // Only the first Uri is used.
        Uri auri[] = (Uri[])aobj;
        return readFile(auri);
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        ImportExportActivity$ImportFragment.onTaskFinished(fragment);
    }

    private Void readFile(Uri auri[])
    {
        try
        {
            XlsxSync.readFromFile(auri[0]);
            // On success, the fragment gets XlsxSync.currentImportInfo as filled by readFromFile.
            ImportExportActivity$ImportFragment.setExportInfo(fragment, XlsxSync.currentImportInfo);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // On failure, a fresh ImportInfo carries the file and the message, or the class name
            // when the message is null. It must be set before currentImportInfo reads it back.
            ImportExportActivity$ImportFragment.setExportInfo(fragment, new XlsxSync.ImportInfo());
            ImportExportActivity$ImportFragment.currentImportInfo(fragment).fileUri = auri[0];
            ImportExportActivity$ImportFragment.currentImportInfo(fragment).error = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
        }
        return null;
    }

    private ReadImportFileTask(ImportExportActivity$ImportFragment importfragment)
    {
        super();
        fragment = importfragment;
    }

    public ReadImportFileTask(ImportExportActivity$ImportFragment importfragment1, byte byte0)
    {
        this(importfragment1);
    }
}
