package com.brarorex.math;

public interface ExchangeRateSource$ExchangeRateDownloadListener
{
	/**
	 * hasError is true when doDownload threw. errorMessage is null only on success.
	 */
	public abstract void onRateDownloaded(boolean hasError, String errorMessage);
}
