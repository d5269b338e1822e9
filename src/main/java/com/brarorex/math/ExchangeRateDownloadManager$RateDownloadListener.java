package com.brarorex.math;

/**
 * Called when a load starts and when a download ends with no retry left.
 */
public interface ExchangeRateDownloadManager$RateDownloadListener
{
	public abstract void onDownloadStateChanged();
}
