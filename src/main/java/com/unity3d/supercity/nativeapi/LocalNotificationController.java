package com.unity3d.supercity.nativeapi;

import android.app.Activity;

/**
 * Local notifications for the game; SupercityUnityActivity hands it to the game through
 * getLocalNotificationController().
 */
public class LocalNotificationController
{
	private final Activity activity;

	public LocalNotificationController(Activity activity)
	{
		this.activity = activity;
	}
}
