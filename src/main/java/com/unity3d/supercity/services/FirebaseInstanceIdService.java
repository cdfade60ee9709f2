/*
 * Forwards Firebase token refreshes to a Unity game object by calling OnTokenAvailable on it with
 * an empty argument. When a refresh arrives while no name is set, tokenRefreshHandled becomes
 * false. The next non-blank name passed to SetListenerGameObjectName then gets the missed notice
 * at once. All state is static and guarded by listenerLock.
 */
package com.unity3d.supercity.services;

import com.unity3d.player.UnityPlayer;
import com.unity3d.supercity.utils.StrUtils;

public class FirebaseInstanceIdService extends com.google.firebase.iid.FirebaseInstanceIdService
{
	private static String listenerGameObjectName;
	private static final String onTokenRefreshMethodName = "OnTokenAvailable";
	/**
	 * It starts false, so the first non-blank name set in a process gets one message even without
	 * a refresh.
	 */
	private static boolean tokenRefreshHandled = false;

	private static final Object listenerLock = new Object();

	public static void SetListenerGameObjectName(String gameObjectName)
	{
		synchronized (listenerLock)
		{
			listenerGameObjectName = gameObjectName;
			if (!tokenRefreshHandled && !StrUtils.isBlank(gameObjectName))
			{
				UnityPlayer.UnitySendMessage(gameObjectName, onTokenRefreshMethodName, "");
				tokenRefreshHandled = true;
			}
		}
	}

	@Override
	public void onTokenRefresh()
	{
		super.onTokenRefresh();
		synchronized (listenerLock)
		{
			if (!StrUtils.isBlank(listenerGameObjectName))
			{
				UnityPlayer.UnitySendMessage(listenerGameObjectName, onTokenRefreshMethodName, "");
				tokenRefreshHandled = true;
			}
			else
			{
				tokenRefreshHandled = false;
			}
		}
	}
}
