package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Part of a small replacement of the expansion downloader library's client side: what the
 * download service tells its client.
 */
public interface IDownloaderClient
{
	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(ObbDownloadState newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
