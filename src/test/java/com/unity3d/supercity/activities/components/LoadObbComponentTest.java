/*
 * Drives LoadObbComponent.loadObb through the Play downloader path: the file check, the storage
 * and permission checks, the download service start and the loader panels for each downloader
 * state. Each test starts the activity, then registers the real UnityDownloaderService binder with
 * Robolectric so the loader's bind to that service connects to it. Results reach the loader as the
 * game's onObbLoadedResult, as permission and activity results delivered to the activity, and as
 * onDownloadStateChanged calls.
 */
package com.unity3d.supercity.activities.components;

import static com.unity3d.supercity.Harness.app;
import static com.unity3d.supercity.Harness.logged;
import static com.unity3d.supercity.Harness.mountStorage;
import static com.unity3d.supercity.Harness.returnFromInvisibleActivity;
import static com.unity3d.supercity.Harness.shows;
import static com.unity3d.supercity.Harness.start;
import static com.unity3d.supercity.Harness.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.garrolia.supercity.R;
import com.google.android.vending.expansion.downloader.ObbDownloadState;
import com.unity3d.supercity.activities.SupercityUnityActivity;
import com.unity3d.supercity.services.UnityDownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * The expansion file through the Play downloader, as the game asks for it with loadObb.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadObbComponentTest
{
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * The message the loader sends to ask the game whether the obb is loaded, with the callback
	 * name it expects back.
	 */
	private static final String IS_OBB_LOADED = "ObbView.IsObbLoaded(onObbLoadedResult)";

	private SupercityUnityActivity activity;
	private LoadObbComponent loader;

	@Before
	public void startTheApp() throws Exception
	{
		activity = start(null).get();
		loader = (LoadObbComponent) activity.getObbLoader();
		// Android's part: the downloader service that the loader binds
		UnityDownloaderService service = Robolectric.buildService(UnityDownloaderService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), UnityDownloaderService.class), service.onBind(null));
	}

	@Test
	public void aPresentFileIsCheckedByTheGame() throws Exception
	{
		mountStorage();
		// The expansion file already sits in the obb folder, under the name the loader looks for.
		assertTrue(new File(app().getObbDir(), "main.138.com.garrolia.supercity.obb").createNewFile());

		loadObb();
		// Before each check the loader starts JustReturnInvisibleActivity, and the game gets
		// IsObbLoaded only after that activity's result. A file that is present starts no download
		// service.
		returnFromInvisibleActivity(activity);
		assertNull(shadowOf(app()).getNextStartedService());
		assertEquals(Arrays.asList(IS_OBB_LOADED), unityMessages());

		// A false answer makes the loader go round again: another invisible activity, then another
		// IsObbLoaded.
		loader.onObbLoadedResult(false);
		returnFromInvisibleActivity(activity);
		assertEquals(Arrays.asList(IS_OBB_LOADED, IS_OBB_LOADED), unityMessages());

		// A true answer ends the loader, which takes its obb layout out of the view tree.
		loader.onObbLoadedResult(true);
		assertNull(activity.findViewById(R.id.obb_layout));
	}

	@Test
	public void aMissingFileEndsOnTheUnlicensedErrorWithItsRetryButton()
	{
		mountStorage();

		// With mounted storage and no file, the loader starts UnityDownloaderService. The panel
		// then ends on the unlicensed error (mobile_android_upload2) with its button.
		loadObb();
		assertStartedDownloadService();
		assertError(R.string.mobile_android_upload2, true);

		// The button starts the service again and, with nothing changed, the same error comes
		// back.
		activity.findViewById(R.id.error_panel_button).performClick();
		idle();
		assertStartedDownloadService();
		assertError(R.string.mobile_android_upload2, true);
	}

	@Test
	public void storageThatIsNotMountedShowsTheStorageError()
	{
		// mountStorage is not called here, so storage is not reported mounted and the loader stops
		// at mobile_android_upload1 before any download.
		loadObb();

		assertError(R.string.mobile_android_upload1, true);
	}

	@Test
	public void anUnwritableObbFolderAsksForThePermissionUntilItIsGranted()
	{
		// When the loader can't write to the obb folder, it shows the permission dialog instead of
		// downloading.
		loadObbWithoutObbDir();
		assertTrue(shows(activity.findViewById(R.id.permission_dialog)));

		// Tapping the button swaps the dialog for the tip and asks the system for
		// WRITE_EXTERNAL_STORAGE.
		activity.findViewById(R.id.permission_dialog_button).performClick();
		assertTrue(shows(activity.findViewById(R.id.permission_tip)));
		assertFalse(shows(activity.findViewById(R.id.permission_dialog)));
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));

		// denied while the system would ask again: the dialog asks again
		shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		// A denial with the rationale flag set shows the dialog again, and its button repeats the
		// same request code.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(shows(activity.findViewById(R.id.permission_dialog)));
		activity.findViewById(R.id.permission_dialog_button).performClick();
		assertEquals(request.requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);

		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		returnFromInvisibleActivity(activity);
		assertEquals(Arrays.asList(IS_OBB_LOADED), unityMessages());
	}

	@Test
	public void aPermissionTheSystemWontAskForAgainIsGrantedInTheAppSettings()
	{
		loadObbWithoutObbDir();
		activity.findViewById(R.id.permission_dialog_button).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

		// A denial with the rationale flag left at its default means the system won't ask again,
		// so the button opens the app's details screen in the system settings instead.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		activity.findViewById(R.id.permission_dialog_button).performClick();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		// The settings screen opens on this package's own page. The empty-bodied loop after this
		// drains any other started activities, so the checks below see only new ones.
		assertEquals("package:com.garrolia.supercity", settings.intent.getDataString());
		while (shadowOf(activity).getNextStartedActivityForResult() != null);

		// back from the settings without the permission: nothing goes on
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());

		// Once the permission is granted, the same return resumes the load: first the invisible
		// activity, then the game's check.
		shadowOf(app()).grantPermissions(STORAGE);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		returnFromInvisibleActivity(activity);
		assertEquals(Arrays.asList(IS_OBB_LOADED), unityMessages());
	}

	@Test
	public void downloadStatesShowInTheLoader()
	{
		mountStorage();
		loadObb();

		loader.onDownloadStateChanged(ObbDownloadState.STATE_CONNECTING);
		assertTrue(shows(activity.findViewById(R.id.waiting_network_icon)));
		assertFalse(shows(activity.findViewById(R.id.error_panel)));

		// A pause that needs cellular permission asks through the yes/no dialog. No hides the
		// dialog and the service logs requestContinueDownload with flags 0; Yes logs it with flags
		// 1.
		loader.onDownloadStateChanged(ObbDownloadState.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		assertTrue(shows(activity.findViewById(R.id.yes_no_dialog)));
		assertEquals(activity.getString(R.string.mobile_android_upload3), text(R.id.yes_no_dialog_message));
		activity.findViewById(R.id.yes_no_dialog_no_button).performClick();
		idle();
		assertFalse(shows(activity.findViewById(R.id.yes_no_dialog)));
		assertEquals(Arrays.asList("requestContinueDownload, flags 0"), logged("DownloaderService"));

		loader.onDownloadStateChanged(ObbDownloadState.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
		activity.findViewById(R.id.yes_no_dialog_yes_button).performClick();
		idle();
		assertFalse(shows(activity.findViewById(R.id.yes_no_dialog)));
		assertEquals(Arrays.asList("requestContinueDownload, flags 0", "requestContinueDownload, flags 1"), logged("DownloaderService"));

		loader.onDownloadStateChanged(ObbDownloadState.STATE_PAUSED_ROAMING);
		// Roaming shows the state's own string, with neither a button nor a title.
		assertError(R.string.state_paused_roaming, false);
		assertFalse(shows(activity.findViewById(R.id.error_panel_title)));

		loader.onDownloadStateChanged(ObbDownloadState.STATE_PAUSED_NETWORK_UNAVAILABLE);
		// A lost network shows a titled error that has a retry button.
		assertError(R.string.mobile_lost_connection_desc, true);
		assertTrue(shows(activity.findViewById(R.id.error_panel_title)));
		assertEquals(activity.getString(R.string.mobile_lost_connection_header), text(R.id.error_panel_title));
	}

	private void loadObb()
	{
		loader.loadObb("ObbView");
		// Idles the main looper so that work the loader posts there runs before the checks.
		idle();
	}

	/** Mounted storage whose obb folder can't be had, so nothing can be written there. */
	private void loadObbWithoutObbDir()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		loadObb();
	}

	private void assertStartedDownloadService()
	{
		// Takes the next service from the application's started queue, so two calls in a row check
		// two separate starts.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(UnityDownloaderService.class.getName(), started.getComponent().getClassName());
	}

	private void assertError(int message, boolean withButton)
	{
		assertTrue(shows(activity.findViewById(R.id.error_panel)));
		assertEquals(activity.getString(message), text(R.id.error_panel_desc));
		// Harness.shows compares the view's visibility with VISIBLE only, so withButton false
		// checks that the button is hidden.
		assertEquals(withButton, shows(activity.findViewById(R.id.error_panel_button)));
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
