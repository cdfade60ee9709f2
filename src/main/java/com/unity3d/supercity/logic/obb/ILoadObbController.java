package com.unity3d.supercity.logic.obb;

import android.app.Activity;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Shared contract: connect and disconnect attach the client for updates while the activity is in
 * the foreground, before or after the download is started.
 */
public interface ILoadObbController
{
	void startDownloadOrAttachIfExist(Activity activity, IDownloaderClient listener);

	void resumeDownloadOverCellularNetwork();

	void resumeDownloadOverWiFi();

	void connect();

	void disconnect();
}
