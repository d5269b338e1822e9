/*
 * Keeps missing currency rates downloading in the background from the preferred source, as a
 * single shared instance. It counts rate rows that have no rate or that came from another source,
 * and stores the answer in hasPendingRates. The constructor, the rates-table observer,
 * connectivity broadcasts and source changes all start loads. Each finished load calls
 * onRateDownloaded, which checks the rows again. It then either schedules the next step from
 * downloadIntervals, timed from lastLoadTime, or tells the one registered listener through a
 * Handler post. Automatic loads follow the preferences: either any network, or Wi-Fi only.
 */
package com.brarorex.math;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.db.currencyrate.CurrencyRateColumns;
import com.brarorex.app.db.currencyrate.CurrencyRateCursor;
import com.brarorex.app.db.currencyrate.CurrencyRateSelection;

import java.util.Date;

/**
 * Загрузчик курсов валют. В фоновом режиме.
 *
 */
public class ExchangeRateDownloadManager extends BroadcastReceiver implements
        ExchangeRateSource$ExchangeRateDownloadListener {

    /**
     * Called on the notifying Handler's thread after a load starts, after it finishes with nothing
     * pending, or when retries stop.
     */
    public interface RateDownloadListener {
        void onDownloadStateChanged();
    }

    // retry moments in milliseconds, counted from the last load
    private static final int[] downloadIntervals = {0, 20000, 60000, 120000, 300000};
    /**
     * Wall-clock milliseconds of the last tryLoadRates call; retries measure their delays from
     * here, so later steps are not re-based on each retry.
     */
    private long lastLoadTime;
    /**
     * Current step in downloadIntervals: 0 after an automatic load, and the array length (5) after
     * a manual one, where retryIndex + 1 is out of range so no retry is made.
     */
    private int retryIndex;
    /**
     * Created on the first getInstance call; the constructor registers the receiver and observer.
     */
    private static ExchangeRateDownloadManager instance;

    /**
     * This is the source that refreshHasPendingRates filters on. updateCurrentSource compares against it
     * to detect a change of preferred source.
     */
    private int sourceId = ExchangeRateSource.getPreferableSource().getSourceId();
    /**
     * Only one listener is held; registering another replaces it.
     */
    RateDownloadListener listener;
    /**
     * True when at least one rate row lacks a rate or has a source other than sourceId; recomputed
     * only by refreshHasPendingRates.
     */
    boolean hasPendingRates;

    /**
     * Registers the listeners needed for downloading the rates and controls them
     */
    private ExchangeRateDownloadManager() {
        // Connectivity broadcasts reach onReceive, which resumes retries when a network comes
        // back.
        BraroRexApp.mContext.registerReceiver(this, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        // notifyForDescendants is true, so changes under any rate row URI are reported; the
        // Handler binds to the constructing thread's looper.
        BraroRexApp.mContext.getContentResolver().registerContentObserver(CurrencyRateColumns.CONTENT_URI, true,
                new RatesTableObserver(this, new Handler()));
        // The pending state must be known first, so that the constructor loads only when something
        // is missing.
        refreshHasPendingRates();
        if (hasPendingRates)
            tryLoadRates(true);
    }

    public void registerListener(RateDownloadListener listener) {
        this.listener = listener;
    }

    public void unregisterListener(RateDownloadListener listener) {
        // Clears only when the same object is passed, so a late unregister from an old caller does
        // not drop a newer listener.
        if (this.listener == listener)
            this.listener = null;
    }

    /**
     * Запускает загрузку курсов
     *
     * @param autoLoad - automatic load: respects the auto-load settings and retries later
     */
    public void tryLoadRates(boolean autoLoad) {
        lastLoadTime = new Date().getTime();
        // Example: a manual load sets 5, so 5 + 1 < 5 fails and neither onReceive nor
        // onRateDownloaded schedules a retry.
        retryIndex = autoLoad ? 0 : downloadIntervals.length;
        // Manual loads skip the preference and network check.
        if (!autoLoad || isAutoLoadAllowed()) {
            ExchangeRateSource.getPreferableSource().loadRequiredExchangeRates(
                    this);
            notifyListener();
        }
    }

    private static boolean isAutoLoadAllowed() {
        // If the any-network preference is on, loading is allowed. If not, the Wi-Fi preference
        // (default true) must be on and the active network must be Wi-Fi. With both defaults,
        // automatic loads run only on Wi-Fi.
        if (!Boolean.valueOf(BraroRexApp.mContext.getSharedPreferences("preference",
                Context.MODE_PRIVATE).getBoolean("pref_key_autoload_rates_any_network", false))) {
            if (!Boolean.valueOf(BraroRexApp.mContext.getSharedPreferences("preference",
                    Context.MODE_PRIVATE).getBoolean("pref_key_autoload_rates_wifi", true)))
                return false;
            NetworkInfo networkInfo = ((ConnectivityManager) BraroRexApp.mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).
                    getActiveNetworkInfo();
            if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI)
                return false;
        }
        return true;
    }

    public static ExchangeRateDownloadManager getInstance() {
        if (instance == null)
            instance = new ExchangeRateDownloadManager();
        return instance;
    }

    /**
     * refreshes variable hasPendingRates
     */
    final void refreshHasPendingRates() {
        // Counts rows where exchangeRate is null AND (source is null OR source differs from
        // sourceId), returning COUNT(*) as column 0.
        CurrencyRateCursor currencyRateCursor = new CurrencyRateSelection()
                .exchangeRate((Double) null).and()
                .openParen().exchangeRateSource((Integer) null).or()
                .exchangeRateSourceNot(sourceId).closeParen().query(
                        BraroRexApp.mContext.getContentResolver(), "COUNT(*)");
        // COUNT(*) yields exactly one row, so moving to the first row is enough.
        currencyRateCursor.moveToFirst();
        hasPendingRates = currencyRateCursor.getInt(0) > 0;
        currencyRateCursor.close();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on every connectivity broadcast; the next step is taken only with rates pending,
        // steps left, auto load allowed and no load running.
        if (hasPendingRates) {
            if (retryIndex + 1 < downloadIntervals.length
                    && isAutoLoadAllowed() && !isLoading())
                scheduleRetry();
        }
    }

    public void updateCurrentSource() {
        int id = ExchangeRateSource.getPreferableSource().getSourceId();
        if (id != sourceId) {
            sourceId = id;
            // sourceId is updated first because the count filters on it.
            refreshHasPendingRates();
            if (hasPendingRates)
                tryLoadRates(true);
        }
    }

    public boolean isLoading() {
        // Reflects whichever source is preferred now, not necessarily the one that started the
        // running load.
        return ExchangeRateSource.getPreferableSource().isLoading();
    }

    @Override
    public void onRateDownloaded(boolean hasError, String errorMessage) {
        // The download may have filled rows, so the count is taken again before deciding.
        refreshHasPendingRates();
        // Rates still pending: retry, unless auto load is disallowed or the steps are used up. In
        // that case the error is shown and the listener is told.
        if (hasPendingRates) {
            // Once retryIndex is 4, the last index, retryIndex + 1 is 5 and retries stop.
            if (!isAutoLoadAllowed() || retryIndex + 1 >= downloadIntervals.length) {
                if (hasError)
                    Toast.makeText(BraroRexApp.mContext, errorMessage, Toast.LENGTH_LONG).show();
                notifyListener();
            } else
                scheduleRetry();
        } else
            notifyListener();
    }

    final void notifyListener() {
        // Posting defers the callback until the current call returns; new Handler() needs a Looper
        // on the calling thread.
        if (listener != null)
            new Handler().post(new NotifyListenerTask(this));
    }

    private void scheduleRetry() {
        // Callers check that retryIndex + 1 is in range, so advancing first is valid. The wait is
        // this step's moment minus the time since lastLoadTime. For example, at step 2 the moment
        // is 60000 ms; after 15000 ms the load is posted 45000 ms later.
        retryIndex++;
        long timeFromLastLoad = new Date().getTime() - lastLoadTime;
        long delay = downloadIntervals[retryIndex];
        // If the step's moment has already passed, for instance when the network returns late, the
        // load starts at once.
        if (timeFromLastLoad >= delay) {
            ExchangeRateSource.getPreferableSource().loadRequiredExchangeRates(
                    this);
            notifyListener();
        } else
            new Handler().postDelayed(new RetryLoadTask(this), delay - timeFromLastLoad);
    }

    /**
     * Acts only while nothing is pending, turning newly inserted incomplete rows into an automatic
     * load; while rates are pending, the retry steps handle them instead.
     */
    static final class RatesTableObserver extends ContentObserver
    {

        @Override
        public final void onChange(boolean selfChange, Uri uri)
        {
            if(!manager.hasPendingRates)
            {
                manager.refreshHasPendingRates();
                if(manager.hasPendingRates)
                    manager.tryLoadRates(true);
            }
        }

        RatesTableObserver(ExchangeRateDownloadManager manager, Handler handler)
        {
            super(handler);
            this.manager = manager;
        }

        final ExchangeRateDownloadManager manager;
    }

    /**
     * Reads listener when it runs, so a listener unregistered after the post is not called.
     */
    static final class NotifyListenerTask
        implements Runnable
    {

        @Override
        public final void run()
        {
            if(manager.listener != null)
                manager.listener.onDownloadStateChanged();
        }

        NotifyListenerTask(ExchangeRateDownloadManager manager)
        {
            super();
            this.manager = manager;
        }

        final ExchangeRateDownloadManager manager;
    }

    /**
     * Leaves lastLoadTime unchanged, so each later step still counts from the original load; the
     * source is looked up again when the task runs.
     */
    static final class RetryLoadTask
        implements Runnable
    {

        @Override
        public final void run()
        {
            ExchangeRateSource.getPreferableSource().loadRequiredExchangeRates(manager);
            manager.notifyListener();
        }

        RetryLoadTask(ExchangeRateDownloadManager manager)
        {
            super();
            this.manager = manager;
        }

        final ExchangeRateDownloadManager manager;
    }
}
