package com.brarorex.math;

public interface ExchangeRateSource$ExchangeRateDownloadListener
{
	/**
	 * flag is true when doDownload threw. errorMessage is null only on success.
	 */
	public abstract void onRateDownloaded(boolean flag, String errorMessage);
}
