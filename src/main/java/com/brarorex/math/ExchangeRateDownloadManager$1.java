package com.brarorex.math;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

/**
 * A table change matters only when nothing was pending. It then re-checks the table and starts an
 * auto load if rates became needed.
 */
final class ExchangeRateDownloadManager$1 extends ContentObserver
{

	@Override
	public final void onChange(boolean selfChange, Uri uri)
	{
		if(!manager.hasRates)
		{
			manager.refreshHasRates();
			if(manager.hasRates)
				manager.tryLoadRates(true);
		}
	}

	ExchangeRateDownloadManager$1(ExchangeRateDownloadManager exchangerateDownloadManager, Handler handler)
	{
		super(handler);
		manager = exchangerateDownloadManager;
	}

	final ExchangeRateDownloadManager manager;
}
