package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Part of a small replacement of the expansion downloader library's client side: what a client
 * asks of the download service.
 */
public interface IDownloaderService
{
	void setDownloadFlags(int flags);

	void requestContinueDownload();

	void onClientUpdated(Messenger clientMessenger);
}
