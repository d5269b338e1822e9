package com.brarorex.math;

/**
 * Delayed retry step. It starts the load and notifies the listener, like an immediate retry.
 */
final class ExchangeRateDownloadManager$3
	implements Runnable
{

	@Override
	public final void run()
	{
		ExchangeRateSource.getPreferableSource().loadRequiredExchangeRates(manager);
		manager.notifyListener();
	}

	ExchangeRateDownloadManager$3(ExchangeRateDownloadManager exchangerateDownloadManager)
	{
		super();
		manager = exchangerateDownloadManager;
	}

	final ExchangeRateDownloadManager manager;
}
