/*
 * Exposes the Firebase instance-ID token and chooses which Unity game object hears about token
 * refreshes. The name is kept here so that connect can restore it in FirebaseInstanceIdService
 * after disconnect has cleared it.
 */
package com.unity3d.supercity.nativeapi;

import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.supercity.services.FirebaseInstanceIdService;

public class FirebaseMessagingController
{
	private String gameObjectName;

	public String getToken()
	{
		return FirebaseInstanceId.getInstance().getToken();
	}

	public void setTokenListener(String gameObjectName)
	{
		this.gameObjectName = gameObjectName;

		FirebaseInstanceIdService.SetListenerGameObjectName(gameObjectName);
	}

	public void connect()
	{
		// Before any setTokenListener call the name is null, and connect does nothing.
		if (gameObjectName != null)
		{
			FirebaseInstanceIdService.SetListenerGameObjectName(gameObjectName);
		}
	}

	public void disconnect()
	{
		FirebaseInstanceIdService.SetListenerGameObjectName(null);
	}
}
