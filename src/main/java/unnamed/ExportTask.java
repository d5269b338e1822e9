/*
 * Runs an xlsx export in the background, then either shares the file or reports the failure.
 * Before the work starts, it shows the fragment's progress view and text and schedules a scroll to
 * the bottom. The background step passes the states of five checkboxes to XlsxSync and stores any
 * throwable in error instead of letting it escape. Afterwards the progress views are hidden, and
 * error decides whether a share chooser or an error dialog appears; both outcomes log an analytics
 * event.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brarorex.app.FlurryUtil;
import com.brarorex.app.ImportExportActivity$ExportFragment;
import com.brarorex.app.R;
import com.brarorex.sync.XlsxSync;

import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;

public final class ExportTask extends AsyncTask
{
    final ImportExportActivity$ExportFragment fragment;
    /**
     * Written on the background thread and read in onPostExecute; when it is non-null the export
     * failed and the result is null.
     */
    private Throwable error;
    @Override
    protected final void onPreExecute()
    {
        ImportExportActivity$ExportFragment.getProgressView(fragment).setVisibility(View.VISIBLE);
        ImportExportActivity$ExportFragment.getProgressText(fragment).setVisibility(View.VISIBLE);
        // ScrollDownTask runs 250 ms later on the UI thread, after the progress views have been
        // made visible.
        ImportExportActivity$ExportFragment.getContentView(fragment).postDelayed(new ScrollDownTask(this), 250L);
    }

    @Override
    protected final Object doInBackground(Object params[])
    {
        return exportFile();
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        Uri uri = (Uri)result;
        ImportExportActivity$ExportFragment.getProgressView(fragment).setVisibility(View.GONE);
        ImportExportActivity$ExportFragment.getProgressText(fragment).setVisibility(View.GONE);
        Map params = new HashMap();
        if(error != null)
        {
            // The dialog needs an attached activity, so it is skipped once the fragment is
            // detached, but the error report and the event are still sent.
            if(fragment.getActivity() != null)
                (new MaterialDialog.Builder(fragment.getActivity())).title("Ошибка экспорта").content(error.getMessage() == null ? error.getClass().getName() : error.getMessage()).positiveText("OK").positiveColorRes(R.color.color_accent).build().show();
            ACRA.getErrorReporter().handleException(error);
            params.put("Export with errors", "Error while exporting");
            FlurryUtil.logEvent("Export xlsx", params);
        } else
        {
            // The exported Uri goes out as the stream extra of a send intent, offered through a
            // chooser only while the fragment is attached.
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("application/vnd.ms-excel");
            intent.putExtra("android.intent.extra.STREAM", uri);
            intent.putExtra("android.intent.extra.SUBJECT", "\u042D\u043A\u0441\u043F\u043E\u0440\u0442 \u0438\u0437 BraroRex");
            if(fragment.getActivity() != null)
                fragment.startActivity(Intent.createChooser(intent, "\u041E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C \u0444\u0430\u0439\u043B..."));
            params = FlurryUtil.getExpendituresMetricsParams();
            params.put("Export with errors", "No error");
            FlurryUtil.logEvent("Export xlsx", params);
        }
    }

    private Uri exportFile()
    {
        Uri uri;
        try
        {
            // Each boolean is the state of one checkbox, read from checkboxes 0 to 4 in order.
            uri = XlsxSync.exportToFile(new boolean[] {
                ImportExportActivity$ExportFragment.getCheckBoxes(fragment)[0].isChecked(), ImportExportActivity$ExportFragment.getCheckBoxes(fragment)[1].isChecked(), ImportExportActivity$ExportFragment.getCheckBoxes(fragment)[2].isChecked(), ImportExportActivity$ExportFragment.getCheckBoxes(fragment)[3].isChecked(), ImportExportActivity$ExportFragment.getCheckBoxes(fragment)[4].isChecked()
            });
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
            error = throwable;
            uri = null;
        }
        return uri;
    }

    private ExportTask(ImportExportActivity$ExportFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    /**
     * The byte argument is ignored; this constructor only delegates to the private one.
     */
    public ExportTask(ImportExportActivity$ExportFragment fragment, byte ignored)
    {
        this(fragment);
    }
}
