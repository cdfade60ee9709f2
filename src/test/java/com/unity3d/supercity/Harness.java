package com.unity3d.supercity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.supercity.activities.JustReturnInvisibleActivity;
import com.unity3d.supercity.activities.SupercityUnityActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does and reads what the game received.
 */
public final class Harness
{
	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** The launcher activity, started by the launch intent with this data, in a new process. */
	public static ActivityController<SupercityUnityActivity> start(String data) throws ReflectiveOperationException
	{
		// a process-wide singleton, which Robolectric keeps from test to test
		Field localBroadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
		localBroadcastManager.setAccessible(true);
		localBroadcastManager.set(null, null);
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		if (data != null)
		{
			launch.setData(android.net.Uri.parse(data));
		}
		return Robolectric.buildActivity(SupercityUnityActivity.class, launch).setup();
	}

	/** A device whose external storage is mounted, with an empty obb folder. */
	public static void mountStorage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.addExternalDir("sdcard");
		// the folder outlives a test
		for (File file : app().getObbDir().listFiles())
		{
			file.delete();
		}
	}

	/** Each message the game received, as gameObject.method(argument). */
	public static List<String> unityMessages()
	{
		return logged(UnityPlayer.LOG_TAG);
	}

	public static List<String> logged(String tag)
	{
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			messages.add(item.msg);
		}
		return messages;
	}

	/** Android's part: back from JustReturnInvisibleActivity, which the loader starts before the game's check. */
	public static void returnFromInvisibleActivity(Activity activity)
	{
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(JustReturnInvisibleActivity.class.getName(), started.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
	}

	public static boolean shows(View view)
	{
		return view.getVisibility() == View.VISIBLE;
	}

	/** Runs the main looper until the condition holds, for work on other threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > deadline)
			{
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	private Harness()
	{
	}
}
