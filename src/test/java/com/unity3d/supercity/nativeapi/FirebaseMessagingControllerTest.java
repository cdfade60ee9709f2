/*
 * Checks that FirebaseMessagingController sends Push.OnTokenAvailable() to the game when a
 * listener is set and on each token refresh. Refreshes that come while the activity is paused are
 * held until it resumes.
 */
package com.unity3d.supercity.nativeapi;

import static com.unity3d.supercity.Harness.app;
import static com.unity3d.supercity.Harness.start;
import static com.unity3d.supercity.Harness.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Service;
import android.content.Intent;

import com.unity3d.supercity.activities.SupercityUnityActivity;
import com.unity3d.supercity.utils.StrUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingControllerTest
{
	@Test
	public void theListenerHearsOfEachTokenRefreshAndHeldOnesOnResume() throws Exception
	{
		ActivityController<SupercityUnityActivity> controller = start(null);
		FirebaseMessagingController push = (FirebaseMessagingController) controller.get().getPushController();

		push.setTokenListener("Push");
		// Setting the listener sends one message at once.
		assertEquals(1, tokenMessages());

		refreshToken();
		assertEquals(2, tokenMessages());

		controller.pause();
		refreshToken();
		// A refresh while paused sends nothing yet; the resume below then delivers it.
		assertEquals(2, tokenMessages());
		controller.resume();
		assertEquals(3, tokenMessages());

		assertFalse(StrUtils.isBlank(push.getToken()));
		assertEquals(push.getToken(), push.getToken());
	}

	/** Firebase starts the service that the manifest registers for its token event. */
	@SuppressWarnings("unchecked")
	private static void refreshToken() throws ClassNotFoundException
	{
		Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app().getPackageName());
		// The handling service's class is looked up from the manifest by the event's action rather
		// than named here.
		String name = app().getPackageManager().resolveService(event, 0).serviceInfo.name;
		// Creates the service, then runs startCommand with flags 0 and start id 1, as the system
		// would when it starts the service for the event.
		Robolectric.buildService((Class<? extends Service>) Class.forName(name), event).create().startCommand(0, 1);
	}

	private static int tokenMessages()
	{
		return Collections.frequency(unityMessages(), "Push.OnTokenAvailable()");
	}
}
