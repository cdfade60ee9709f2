/*
 * Drives the expansion-file downloader library's service and passes its events to a client
 * listener, and it finishes at once when no download is needed. startDownloadOrAttachIfExist asks
 * DownloaderClientMarshaller whether the download service must run. If it must, this object
 * creates a client stub bound to itself and connects it; otherwise it reports completion. When the
 * service connects, a proxy to it is stored, and the two resume methods use that proxy. State
 * changes are filtered against the last one seen, and completion disconnects the stub and drops
 * the listener. tryWriteFileToObbDir is a standalone probe of write access to the obb directory.
 */
package com.unity3d.supercity.logic.obb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.ObbDownloadState;
import com.unity3d.supercity.services.UnityDownloaderService;
import com.unity3d.supercity.utils.LogConsole;
import com.unity3d.supercity.utils.Utils;

import java.io.File;
import java.io.PrintWriter;

public class UnityObbDownloadController implements IDownloaderClient, ILoadObbController
{
	private static final LogConsole lc = new LogConsole(UnityObbDownloadController.class);

	private IStub mDownloaderClientStub;
	private IDownloaderService mRemoteService;
	private IDownloaderClient listener;
	private Activity activity;

	/**
	 * Last state passed on. It is reset to null on each start, so the first state of a new run
	 * always differs and gets through.
	 */
	private ObbDownloadState mState;

	@Override
	public void startDownloadOrAttachIfExist(Activity activity, IDownloaderClient listener)
	{
		lc.log("startDownloadOrAttachIfExist");
		// The old stub is disconnected with the activity it was connected to, before this.activity
		// is overwritten below.
		if (mDownloaderClientStub != null)
		{
			lc.log("disconnect stub");
			mDownloaderClientStub.disconnect(this.activity);
		}

		mState = null;
		this.listener = listener;
		this.activity = activity;
		try
		{
			// Build PendingIntent used to open this activity when user
			// taps the notification.
			PendingIntent pendingIntent = Utils.CreateLaunchActivityPendingIntent(activity);

			// Request to start the download
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, pendingIntent,
					UnityDownloaderService.class);

			// 0 means no download is required
			if (startResult != 0)
			{
				lc.log("create stub and connect");
				// The DownloaderService has started downloading the files,
				// show progress
				mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, UnityDownloaderService.class);
				mDownloaderClientStub.connect(activity);
				return;
			} // otherwise, download not needed so we fall through to completion
		}
		catch (PackageManager.NameNotFoundException e)
		{
			lc.logError("Cannot find own package! MAYDAY!");
			e.printStackTrace();
		}

		// Reached both when no download is required and when the package lookup failed; in either
		// case the listener is told the download completed.
		FireDownloadCompleted();
	}

	@Override
	public void resumeDownloadOverCellularNetwork()
	{
		lc.log();
		// allow downloading over cellular network
		mRemoteService.setDownloadFlags(1);
		// mRemoteService is only set in onServiceConnected, so these resume calls depend on the
		// service having connected first.
		mRemoteService.requestContinueDownload();
	}

	@Override
	public void resumeDownloadOverWiFi()
	{
		lc.log();
		mRemoteService.requestContinueDownload();
	}

	// Checks that a file can be written to the obb directory; the test file is always removed afterwards.
	public static boolean tryWriteFileToObbDir(Context context, String name, String content)
	{
		File obbDirectory = context.getObbDir();
		if (obbDirectory != null)
		{
			try
			{
				// mkdir creates only the last directory level, so the parent of the obb directory
				// must already exist.
				if (obbDirectory.exists() || obbDirectory.mkdir())
				{
					PrintWriter printWriter = null;
					File obbFile = new File(obbDirectory, name);
					try
					{
						if (obbFile.exists())
						{
							lc.log("file %s exists => returning false", name);
							return false;
						}

						printWriter = new PrintWriter(obbFile);
						printWriter.println(content);
						printWriter.flush();
						return true;
					}
					catch (Exception e)
					{
						lc.logError("%s", e);
					}
					finally
					{
						// The finally block runs on every path. It closes the writer and deletes
						// the test file, so a true result leaves nothing behind in the directory.
						if (printWriter != null)
						{
							printWriter.close();
						}
						obbFile.delete();
					}
				}
			}
			catch (SecurityException e)
			{
				lc.logError("%s", e);
			}
		}

		return false;
	}

	@Override
	public void connect()
	{
		lc.log("connect");
		if (mDownloaderClientStub != null)
		{
			mDownloaderClientStub.connect(activity);
		}
	}

	@Override
	public void disconnect()
	{
		lc.log("disconnect");
		if (mDownloaderClientStub != null)
		{
			mDownloaderClientStub.disconnect(activity);
		}
	}

	@Override
	public void onServiceConnected(Messenger m)
	{
		lc.log("onServiceConnected");
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Hands the stub's messenger to the service, which is how later state and progress events
		// reach this object.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());

		listener.onServiceConnected(m);
	}

	@Override
	public void onDownloadStateChanged(ObbDownloadState newState)
	{
		// Repeats are dropped: CONNECTING, CONNECTING, DOWNLOADING from the service reaches the
		// listener as CONNECTING, DOWNLOADING.
		if (mState != newState)
		{
			mState = newState;

			// Completion goes through FireDownloadCompleted instead of the plain forward, so the
			// stub is released as well.
			if (newState == ObbDownloadState.STATE_COMPLETED)
			{
				FireDownloadCompleted();
			}
			else
			{
				listener.onDownloadStateChanged(newState);
			}
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		listener.onDownloadProgress(progress);
	}

	/**
	 * Once the stub is null, connect and disconnect do nothing until the next start creates a new
	 * stub.
	 */
	private void FireDownloadCompleted()
	{
		if (mDownloaderClientStub != null)
		{
			mDownloaderClientStub.disconnect(activity);
			mDownloaderClientStub = null;
		}

		listener.onDownloadStateChanged(ObbDownloadState.STATE_COMPLETED);
		listener = null;
	}
}
