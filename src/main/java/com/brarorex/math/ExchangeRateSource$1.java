package com.brarorex.math;

import android.os.AsyncTask;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.R;

/**
 * Таск на загрузку курсов
 *
 */

final class ExchangeRateSource$1 extends AsyncTask<Void, Void, Void>
{

	@Override protected final Void doInBackground(Void avoid[])
	{
		return downloadInBackground();
	}

	/**
	 * Runs after the background work. loading is cleared first so that isLoading is false inside
	 * the callback. A failure without a message reports the connection-error string.
	 */
	@Override protected final void onPostExecute(Void void1)
	{
		source.loading = false;
		if(listener != null)
			listener.onRateDownloaded(exception != null, exception == null ? null : exception.getMessage() != null ? exception.getMessage() : BraroRexApp.mContext.getString(R.string.data_connection_error));
	}

	private Void downloadInBackground()
	{
		try
		{
			// Any exception from doDownload is kept for onPostExecute instead of ending the task.
			source.doDownload();
		}
		catch(Exception exception1)
		{
			exception = exception1;
			exception1.printStackTrace();
		}
		return null;
	}

	private final ExchangeRateSource$ExchangeRateDownloadListener listener;
	private Exception exception;
	final ExchangeRateSource source;

	ExchangeRateSource$1(ExchangeRateSource exchangeratesource, ExchangeRateSource$ExchangeRateDownloadListener exchangeratedownloadlistener)
	{
		super();
		source = exchangeratesource;
		exception = null;
		listener = exchangeratedownloadlistener;
	}
}
