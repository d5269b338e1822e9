/*
 * Base for currency-rate providers, with a static registry holding one CbrRateSource and lookups
 * by id. The preferred source comes from a shared-preference id and falls back to the first entry.
 * loadRequiredExchangeRates marks the source as loading and runs doDownload on an AsyncTask.
 * onPostExecute clears the flag and reports success, or an error message, to the listener on the
 * main thread.
 */
package com.brarorex.math;

import android.os.AsyncTask;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.R;
import com.brarorex.app.Util;

import unnamed.CbrRateSource;

/**
 * Генерализация источника данных с курсами валют.
 *
 */

public abstract class ExchangeRateSource {
    /**
     * Id for user-entered rates: getSourceShortName returns "USER" and getSource returns null for
     * it.
     */
    public static int SRC_USER = 1;
    public static final ExchangeRateSource[] sources = {
            new CbrRateSource(), };
    boolean loading = false;

    public static ExchangeRateSource getPreferableSource() {
        BraroRexApp.mContext.getString(R.string.pref_default_exrate_source);
        // Defaults to the first source's id; an id that matches no source also ends at sources[0].
        int srcId = Util.getSharedPreferenceAsInt(
                "pref_key_exchange_rate_source", sources[0].getSourceId());

        for (int i = 0; i < sources.length; i++)
            if (sources[i].getSourceId() == srcId)
                return sources[i];

        return sources[0];
    }

    public abstract String getName();

    public abstract String getShortName();

    public abstract int getSourceId();

    public abstract String getSourceMainCurrency();

    /**
     * Вызывает doDownload() в фоновой задаче
     */
    public void loadRequiredExchangeRates(ExchangeRateSource$ExchangeRateDownloadListener downloadListener) {
        // Set before execute so isLoading is true at once; if execute throws, the flag is cleared
        // and the exception rethrown.
        loading = true;
        try {
            new DownloadTask(this, downloadListener).execute();
        } catch (Exception e) {
            loading = false;
            throw e;
        }
    }

    /**
     * Загружает курсы валют. Выполняется в фоновом потоке.
     */
    protected abstract void doDownload();

    public boolean isLoading() {
        return loading;
    }

    public static String getSourceShortName(Integer sourceId) {
        // Examples: null gives "-", 1 gives "USER", and an unmatched id gives "Unknown".
        if (sourceId == null)
            return "-";
        if (sourceId == ExchangeRateSource.SRC_USER)
            return "USER";
        for (ExchangeRateSource source : sources)
            if (source.getSourceId() == sourceId)
                return source.getShortName();
        return "Unknown";
    }

    public static ExchangeRateSource getSource(Integer sourceId) {
        // Returns null for user rates as well as unknown ids, so callers must check for null.
        if (sourceId == null || sourceId == ExchangeRateSource.SRC_USER)
            return null;
        for (ExchangeRateSource source : sources)
            if (source.getSourceId() == sourceId)
                return source;
        return null;
    }

    /**
     * Таск на загрузку курсов
     *
     */

    static final class DownloadTask extends AsyncTask<Void, Void, Void>
    {

        @Override protected final Void doInBackground(Void params[])
        {
            return downloadInBackground();
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        @Override protected final void onPostExecute(Void result)
        {
            source.loading = false;
            // The message is null on success, otherwise the exception's message or, when that is
            // null, the data_connection_error string.
            if(listener != null)
                listener.onRateDownloaded(exception != null, exception == null ? null : exception.getMessage() != null ? exception.getMessage() : BraroRexApp.mContext.getString(R.string.data_connection_error));
        }

        private Void downloadInBackground()
        {
            try
            {
                // Any Exception is kept so the failure reaches the listener instead of ending the
                // task; Errors are not caught.
                source.doDownload();
            }
            catch(Exception e)
            {
                exception = e;
                e.printStackTrace();
            }
            return null;
        }

        private final ExchangeRateSource$ExchangeRateDownloadListener listener;
        private Exception exception;
        final ExchangeRateSource source;

        DownloadTask(ExchangeRateSource source, ExchangeRateSource$ExchangeRateDownloadListener listener)
        {
            super();
            this.source = source;
            exception = null;
            this.listener = listener;
        }
    }
}
