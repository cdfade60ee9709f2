package com.unity3d.supercity.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.unity3d.supercity.services.UnityDownloaderService;
import com.unity3d.supercity.utils.LogConsole;
import com.unity3d.supercity.utils.Utils;

/**
 * The downloader service's alarm receiver: on an alarm it starts the download again if the
 * expansion file is still needed.
 */
public class UnityAlarmReceiver extends BroadcastReceiver
{
	private static final LogConsole lc = new LogConsole(UnityAlarmReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent)
	{
		lc.log();
		try
		{
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
					Utils.CreateLaunchActivityPendingIntent(context), UnityDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			lc.logError("Cannot find own package! MAYDAY!");
			e.printStackTrace();
		}
	}
}
