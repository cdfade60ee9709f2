package com.unity3d.supercity.nativeapi;

import android.app.Activity;

/**
 * System information for the game; SupercityUnityActivity hands it to the game through
 * getSystemInfoFacade().
 */
public class SystemInfoFacade
{
	private final Activity activity;

	public SystemInfoFacade(Activity activity)
	{
		this.activity = activity;
	}
}
