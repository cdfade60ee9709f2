/*
 * Downloads an expansion file through a single WorkManager job and passes the worker's local
 * broadcasts on to the client. startDownloadOrAttachIfExist enqueues DownloadFileService under one
 * unique work name, with the URL and cache file name as input data. connect registers two
 * receivers on the application's LocalBroadcastManager. These receivers unpack progress and state
 * intents and forward them to the listener stored by the last start call, and disconnect
 * unregisters them. Both network-type resume calls throw UnsupportedOperationException.
 */
package com.unity3d.supercity.logic.obb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.ObbDownloadState;
import com.unity3d.supercity.SuperCityApp;
import com.unity3d.supercity.services.DownloadFileService;
import com.unity3d.supercity.utils.LogConsole;

public class DevObbController implements ILoadObbController
{
	/**
	 * Every start uses this one name, so at most one download job of this controller is pending or
	 * running at a time.
	 */
	private static final String DOWNLOAD_OBB_UNIQUE_WORK_NAME = "DOWNLOAD_OBB_UNIQUE_WORK_NAME";

	private static final LogConsole lc = new LogConsole(DevObbController.class);

	private IDownloaderClient listener;
	private final String url;
	private final String cacheFileName;

	/**
	 * The worker stores the DownloadProgressInfo under an extra key equal to the action string, so
	 * that one constant serves as both filter and key.
	 */
	private BroadcastReceiver progressReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			DownloadProgressInfo progress = intent.getParcelableExtra(DownloadFileService.PROGRESS_ACTION);

			listener.onDownloadProgress(progress);
		}
	};

	/**
	 * The worker sends the state as ObbDownloadState.toInt(), and fromInt turns that int back into
	 * the same state.
	 */
	private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int stateId = intent.getExtras().getInt(DownloadFileService.STATE_CHANGE_ACTION);
			ObbDownloadState state = ObbDownloadState.fromInt(stateId);

			listener.onDownloadStateChanged(state);
		}
	};

	public DevObbController(String url, String cacheFileName)
	{
		this.url = url;
		this.cacheFileName = cacheFileName;
	}

	@Override
	public void startDownloadOrAttachIfExist(Activity activity, IDownloaderClient listener)
	{
		// The receivers call listener, so it is set before the work that broadcasts is enqueued.
		this.listener = listener;
		lc.log("startDownloadOrAttachIfExist %s", url);

		Data data = new Data.Builder()
				.putString(DownloadFileService.DATA_URL_KEY, url)
				.putString(DownloadFileService.DATA_CACHE_FILENAME_KEY, cacheFileName)
				.build();

		OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DownloadFileService.class)
				.setInputData(data)
				.build();

		// REPLACE cancels any unfinished job under the same name and starts this one in its place,
		// which then resumes from whatever the cache file already holds.
		WorkManager.getInstance()
				.beginUniqueWork(DOWNLOAD_OBB_UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, workRequest)
				.enqueue();
	}

	@Override
	public void resumeDownloadOverCellularNetwork()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void resumeDownloadOverWiFi()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void connect()
	{
		// The application's manager, as the worker uses, so this may run before
		// startDownloadOrAttachIfExist.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(SuperCityApp.getInstance());
		manager.registerReceiver(progressReceiver, new IntentFilter(DownloadFileService.PROGRESS_ACTION));
		manager.registerReceiver(stateChangeReceiver, new IntentFilter(DownloadFileService.STATE_CHANGE_ACTION));
	}

	@Override
	public void disconnect()
	{
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(SuperCityApp.getInstance());
		// Pairs with connect(); a receiver that is not registered is skipped.
		manager.unregisterReceiver(progressReceiver);
		manager.unregisterReceiver(stateChangeReceiver);
	}
}
