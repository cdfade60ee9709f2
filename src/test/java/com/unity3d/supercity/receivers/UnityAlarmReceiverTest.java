/*
 * Checks under Robolectric that a broadcast sent straight to UnityAlarmReceiver, with no expansion
 * file put in place, makes the app start UnityDownloaderService.
 */
package com.unity3d.supercity.receivers;

import static com.unity3d.supercity.Harness.app;
import static com.unity3d.supercity.Harness.mountStorage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.supercity.services.UnityDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityAlarmReceiverTest
{
	@Test
	public void anAlarmStartsTheDownloadServiceWhileTheFileIsMissing()
	{
		mountStorage();

		app().sendBroadcast(new Intent(app(), UnityAlarmReceiver.class));
		// Broadcasts are delivered on the main looper, so it has to be idled before any started
		// service is recorded.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(UnityDownloaderService.class.getName(), started.getComponent().getClassName());
	}
}
