/*
 * Stands in for the library's client marshaller, whose startDownloadServiceIfRequired can also
 * return 2 when a download is required; this stub returns only 0 or 1.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

/**
 * Part of a small replacement of the expansion downloader library's client side (no registry
 * serves it): starts the download service when the expansion file is missing, and connects a
 * client to it, turning the service's messages into the client's calls.
 */
public class DownloaderClientMarshaller
{
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int MSG_ONDOWNLOADPROGRESS = 11;
	public static final String PARAM_PROGRESS = "progress";
	private static final String EXTRA_PENDING_INTENT = "EPI";

	/**
	 * @return 0 when main.&lt;versionCode&gt;.&lt;package&gt;.obb is in the obb folder; else the
	 *         service is started and 1 is returned
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException
	{
		String packageName = context.getPackageName();
		int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		File obbDir = context.getObbDir();
		if (obbDir != null && new File(obbDir, "main." + versionCode + "." + packageName + ".obb").isFile())
		{
			return 0;
		}
		context.startService(new Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient));
		return 1;
	}

	public static IStub CreateStub(IDownloaderClient client, Class<?> serviceClass)
	{
		return new Stub(client, serviceClass);
	}

	private static final class Stub implements IStub
	{
		private final IDownloaderClient client;
		private final Class<?> serviceClass;
		private boolean bound;

		private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case MSG_ONDOWNLOADSTATE_CHANGED:
						client.onDownloadStateChanged(ObbDownloadState.fromInt(msg.arg1));
						break;
					case MSG_ONDOWNLOADPROGRESS:
						msg.getData().setClassLoader(DownloadProgressInfo.class.getClassLoader());
						client.onDownloadProgress((DownloadProgressInfo) msg.getData().getParcelable(PARAM_PROGRESS));
						break;
				}
			}
		});

		private final ServiceConnection connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				client.onServiceConnected(new Messenger(service));
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		};

		Stub(IDownloaderClient client, Class<?> serviceClass)
		{
			this.client = client;
			this.serviceClass = serviceClass;
		}

		@Override
		public void connect(Context c)
		{
			if (!bound)
			{
				bound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
			}
		}

		@Override
		public void disconnect(Context c)
		{
			if (bound)
			{
				c.unbindService(connection);
				bound = false;
			}
		}

		@Override
		public Messenger getMessenger()
		{
			return messenger;
		}
	}
}
