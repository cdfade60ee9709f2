/*
 * Starts the launcher activity through Harness and checks the layout it builds and the splash
 * removal. It also checks how link data, from the launch or from a later intent, reaches the game
 * once the game has named its receiver. Messages to the game are read back from the UnityPlayer
 * log tag.
 */
package com.unity3d.supercity.activities;

import static com.unity3d.supercity.Harness.start;
import static com.unity3d.supercity.Harness.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.garrolia.supercity.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.supercity.Harness;
import com.unity3d.supercity.SuperCityApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SupercityUnityActivityTest
{
	@Test
	public void startMovesTheGameViewUnderTheSplash() throws Exception
	{
		SupercityUnityActivity activity = start(null).get();

		assertSame(Harness.app(), SuperCityApp.getInstance());
		ViewGroup holder = activity.findViewById(R.id.unity_player_holder);
		assertTrue(holder.getChildAt(0) instanceof UnityPlayer);
		assertTrue(holder.getChildAt(0).hasFocus());
		// After start the overlay is still attached; the obb layout exists only as a stub until
		// the loader inflates it.
		assertNotNull(activity.findViewById(R.id.splash_overlay).getParent());
		assertNotNull(activity.findViewById(R.id.obb_layout_stub));
		assertNull(activity.findViewById(R.id.obb_layout));
		assertNotNull(activity.getObbLoader());
		assertNotNull(activity.getLocalNotificationController());
		assertNotNull(activity.getSystemInfoFacade());
	}

	@Test
	public void hideSplashScreenRemovesTheOverlayOnce() throws Exception
	{
		SupercityUnityActivity activity = start(null).get();

		// A second call must not fail or remove anything more; the removal takes effect only once
		// the main looper runs its posted work.
		activity.hideSplashScreen();
		activity.hideSplashScreen();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(activity.findViewById(R.id.splash_overlay));
		assertNotNull(activity.findViewById(R.id.unity_player_holder));
	}

	@Test
	public void linkDataReachesTheGameOnceReady() throws Exception
	{
		ActivityController<SupercityUnityActivity> controller = start("supercity://gift?id=7");
		SupercityUnityActivity activity = controller.get();
		// Before SetActivityIsReady the launch link is held, so no message has been sent yet.
		assertEquals(Collections.emptyList(), unityMessages());

		activity.SetActivityIsReady("Links", "OnLink");
		activity.SetActivityIsReady("Links", "OnLink");
		// Registering twice and then resuming delivers the launch link once, as Links.OnLink(uri).
		controller.pause().resume();
		assertEquals(Arrays.asList("Links.OnLink(supercity://gift?id=7)"), unityMessages());

		// a link handed to the running activity arrives as a new intent, then its resume
		Intent second = new Intent(Intent.ACTION_VIEW, Uri.parse("supercity://event"));
		controller.pause().newIntent(second).resume();
		// The extra pause and resume proves each link is sent only once; the activity clears the
		// new intent's data after delivering it, as the last line checks.
		controller.pause().resume();
		assertEquals(Arrays.asList("Links.OnLink(supercity://gift?id=7)", "Links.OnLink(supercity://event)"), unityMessages());
		assertNull(second.getData());
	}
}
