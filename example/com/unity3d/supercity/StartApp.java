package com.unity3d.supercity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garrolia.supercity.R;
import com.unity3d.supercity.activities.SupercityUnityActivity;
import com.unity3d.supercity.activities.components.LoadObbComponent;
import com.unity3d.supercity.services.UnityDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android does, on a device with mounted storage, and plays
 * the game's part: it says it is ready, hides the splash and asks for the expansion file, through
 * the Play downloader, or from the URL given as -Durl=... Then it prints what the game received
 * and the loader panel that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Harness.mountStorage();
		Application app = Harness.app();
		// Android's part: the downloader service, bound when the loader asks for it
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UnityDownloaderService.class),
				Robolectric.buildService(UnityDownloaderService.class).create().get().onBind(null));
		SupercityUnityActivity activity = Harness.start(null).get();

		// the game's part
		activity.SetActivityIsReady("Game", "OnOpenedWithData");
		activity.hideSplashScreen();
		LoadObbComponent loader = (LoadObbComponent) activity.getObbLoader();
		String url = System.getProperty("url", "");
		if (url.isEmpty())
		{
			loader.loadObb("ObbView");
		}
		else
		{
			loader.loadObbFromUrl("ObbView", url, "main.obb.cache");
		}

		long deadline = System.currentTimeMillis() + 60000;
		while (!settled(activity) && System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		if (shadowOf(activity).peekNextStartedActivityForResult() != null)
		{
			Harness.returnFromInvisibleActivity(activity);
		}

		System.out.println("The game received:");
		for (String message : Harness.unityMessages())
		{
			System.out.println("  " + message);
		}
		System.out.println("The loader shows:");
		print(activity, "progress panel", R.id.progress_panel, R.id.download_progress_text);
		print(activity, "waiting for the network", R.id.waiting_network_icon);
		print(activity, "error panel", R.id.error_panel, R.id.error_panel_title, R.id.error_panel_desc, R.id.error_panel_button);
		print(activity, "permission dialog", R.id.permission_dialog, R.id.permission_dialog_button);
		print(activity, "permission tip", R.id.permission_tip, R.id.permission_tip);
		print(activity, "yes/no dialog", R.id.yes_no_dialog, R.id.yes_no_dialog_message, R.id.yes_no_dialog_yes_button, R.id.yes_no_dialog_no_button);
	}

	/** The loader waits on the game's check, shows an error or asks for the permission. */
	private static boolean settled(Activity activity)
	{
		return shadowOf(activity).peekNextStartedActivityForResult() != null
				|| shows(activity, R.id.error_panel) || shows(activity, R.id.permission_dialog);
	}

	private static void print(Activity activity, String name, int panel, int... texts)
	{
		if (!shows(activity, panel))
		{
			return;
		}
		StringBuilder line = new StringBuilder("  " + name);
		for (int id : texts)
		{
			if (shows(activity, id))
			{
				line.append(" | ").append(((TextView) activity.findViewById(id)).getText());
			}
		}
		System.out.println(line);
	}

	private static boolean shows(Activity activity, int id)
	{
		View view = activity.findViewById(id);
		return view != null && view.isShown();
	}
}
