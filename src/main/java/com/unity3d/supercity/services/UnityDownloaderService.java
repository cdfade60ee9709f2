/*
 * Supplies the expansion downloader library's service with a public key string, a salt byte array
 * and the name of the alarm receiver class it should use.
 */
package com.unity3d.supercity.services;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.unity3d.supercity.receivers.UnityAlarmReceiver;

public class UnityDownloaderService extends DownloaderService
{
	@Override
	public String getPublicKey()
	{
		return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	}

	@Override
	public byte[] getSALT()
	{
		return new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
	}

	@Override
	public String getAlarmReceiverClassName()
	{
		return UnityAlarmReceiver.class.getName();
	}
}
