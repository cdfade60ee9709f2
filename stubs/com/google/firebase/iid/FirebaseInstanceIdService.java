package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's instance id service (Firebase is not served here in a version the code
 * fits): Firebase starts the service when the token changes, and each start calls onTokenRefresh.
 */
public class FirebaseInstanceIdService extends Service
{
	public void onTokenRefresh()
	{
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		onTokenRefresh();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
