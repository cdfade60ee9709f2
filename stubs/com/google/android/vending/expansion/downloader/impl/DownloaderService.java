package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.ObbDownloadState;

/**
 * Stand-in for the expansion downloader library's service, which works with Google Play and its
 * licence server; neither can be had here. Bound, it answers a client's messages. Its licence
 * check goes to a stand-in of the licence server that refuses every check, so the download never
 * starts and the client is told STATE_FAILED_UNLICENSED. Each request to continue is logged under
 * the tag DownloaderService, with the flags the client set.
 */
public abstract class DownloaderService extends Service
{
	private static final String LOG_TAG = "DownloaderService";

	/** Kept as the client sets them, e.g. 1 to download over the cellular network. */
	private int downloadFlags;
	private Messenger client;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
					client = msg.replyTo;
					sendState(checkLicence());
					break;
				case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
					Log.i(LOG_TAG, "requestContinueDownload, flags " + downloadFlags);
					sendState(checkLicence());
					break;
				case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
					downloadFlags = msg.arg1;
					break;
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent)
	{
		return messenger.getBinder();
	}

	/**
	 * The licence server's stand-in: it refuses every check.
	 */
	private ObbDownloadState checkLicence()
	{
		return ObbDownloadState.STATE_FAILED_UNLICENSED;
	}

	private void sendState(ObbDownloadState state)
	{
		try
		{
			client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state.toInt(), 0));
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
}
