package com.brarorex.math;

/**
 * The listener is checked again because it may be unregistered before the post runs.
 */
final class ExchangeRateDownloadManager$2
	implements Runnable
{

	@Override
	public final void run()
	{
		if(manager.listener != null)
			manager.listener.onDownloadStateChanged();
	}

	ExchangeRateDownloadManager$2(ExchangeRateDownloadManager exchangerateDownloadManager)
	{
		super();
		manager = exchangerateDownloadManager;
	}

	final ExchangeRateDownloadManager manager;
}
