package com.unity3d.supercity.logic.obb;

import android.app.Activity;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Shared contract: start the download first, then use connect and disconnect for updates.
 */
public interface ILoadObbController
{
	void startDownloadOrAttachIfExist(Activity activity, IDownloaderClient listener);

	void resumeDownloadOverCellularNetwork();

	void resumeDownloadOverWiFi();

	void connect();

	void disconnect();
}
