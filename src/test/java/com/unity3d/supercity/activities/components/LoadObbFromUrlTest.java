/*
 * Drives LoadObbComponent.loadObbFromUrl against a local JDK HttpServer that serves 300 KiB of
 * seeded random bytes. One route serves the whole file plainly; the other honours Range requests.
 * Each test mounts storage, starts the activity and asks for the file with the cache name
 * obb.cache. It then runs the main looper until the loader starts its invisible activity or shows
 * an error. At that point the file must sit in the obb folder byte for byte, or not exist at all.
 */
package com.unity3d.supercity.activities.components;

import static com.unity3d.supercity.Harness.app;
import static com.unity3d.supercity.Harness.mountStorage;
import static com.unity3d.supercity.Harness.returnFromInvisibleActivity;
import static com.unity3d.supercity.Harness.shows;
import static com.unity3d.supercity.Harness.start;
import static com.unity3d.supercity.Harness.unityMessages;
import static com.unity3d.supercity.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrolia.supercity.R;
import com.google.android.vending.expansion.downloader.ObbDownloadState;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.supercity.activities.SupercityUnityActivity;
import com.unity3d.supercity.services.DownloadFileService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

/**
 * The expansion file from a URL, as the game asks for it with loadObbFromUrl.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadObbFromUrlTest
{
	private static final String IS_OBB_LOADED = "ObbView.IsObbLoaded(onObbLoadedResult)";

	private final byte[] obb = new byte[300 * 1024];
	private HttpServer server;
	private SupercityUnityActivity activity;
	private File obbFile;

	@Before
	public void startTheAppAndTheServer() throws Exception
	{
		// The fixed seed fills the 307200 bytes the same way on each run.
		new Random(7).nextBytes(obb);
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/main.obb", exchange -> {
			exchange.sendResponseHeaders(200, obb.length);
			try (OutputStream body = exchange.getResponseBody())
			{
				body.write(obb);
			}
		});
		// a server that sends the range asked for, or says that nothing lies past it
		server.createContext("/ranges/main.obb", exchange -> {
			// Keeps only the digits of the Range header, so "bytes=102400-" gives 102400.
			int from = Integer.parseInt(exchange.getRequestHeaders().getFirst("Range").replaceAll("\\D", ""));
			// A request from 102400 gets 206 with 307200 - 102400 = 204800 bytes. A request from
			// 307200 or more gets 416, and the length -1 tells HttpServer there is no body.
			exchange.sendResponseHeaders(from < obb.length ? 206 : 416, from < obb.length ? obb.length - from : -1);
			try (OutputStream body = exchange.getResponseBody())
			{
				// Math.max keeps the length at zero in the 416 case, so nothing is written.
				body.write(obb, from, Math.max(obb.length - from, 0));
			}
		});
		server.start();

		mountStorage();
		activity = start(null).get();
		obbFile = new File(app().getObbDir(), "main.138.com.garrolia.supercity.obb");
	}

	@After
	public void stopTheServer()
	{
		server.stop(0);
	}

	@Test
	public void aServedFileIsDownloadedShownAndCheckedByTheGame() throws Exception
	{
		loadObbFromUrl(url() + "/main.obb");

		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertArrayEquals(obb, Files.readAllBytes(obbFile.toPath()));
		// 307200 / 1048576 = 0.29296875, and both placeholders of the progress text get that
		// value.
		float mebibytes = obb.length / (1024f * 1024f);
		assertEquals(String.format(Locale.getDefault(), activity.getString(R.string.obb_download_progress_text), mebibytes, mebibytes),
				((TextView) activity.findViewById(R.id.download_progress_text)).getText().toString());
		// A finished download leaves the bar at 1000.
		assertEquals(1000, ((ProgressBar) activity.findViewById(com.helpshift.R.id.progress_bar)).getProgress());

		returnFromInvisibleActivity(activity);
		assertEquals(Arrays.asList(IS_OBB_LOADED), unityMessages());
	}

	@Test
	public void aFailedDownloadShowsTheErrorWhoseButtonDownloadsAgain() throws Exception
	{
		// The count lives in an array so the anonymous receiver can change it. Each local
		// broadcast whose state extra equals STATE_FAILED adds one.
		final int[] failures = {0};
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getIntExtra(DownloadFileService.STATE_CHANGE_ACTION, -1) == ObbDownloadState.STATE_FAILED.toInt())
				{
					failures[0]++;
				}
			}
		}, new IntentFilter(DownloadFileService.STATE_CHANGE_ACTION));
		int closedPort;
		// Binding port 0 and closing the socket again leaves a port with nothing listening, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}

		loadObbFromUrl("http://127.0.0.1:" + closedPort + "/main.obb");
		waitFor(() -> failures[0] == 1);
		assertEquals(activity.getString(R.string.mobile_android_upload2), ((TextView) activity.findViewById(R.id.error_panel_desc)).getText().toString());

		activity.findViewById(R.id.error_panel_button).performClick();
		// The error button downloads again; that fails a second time and leaves the error panel up
		// with no file written.
		waitFor(() -> failures[0] == 2);
		assertTrue(shows(activity.findViewById(R.id.error_panel)));
		assertFalse(obbFile.exists());
	}

	@Test
	public void anErrorReplyIsNoFile() throws Exception
	{
		// No context matches this path, so HttpServer answers 404, and the loader treats that
		// reply as a failed download.
		loadObbFromUrl(url() + "/main%20obb.obb");

		waitFor(() -> shows(activity.findViewById(R.id.error_panel)));
		assertEquals(activity.getString(R.string.mobile_android_upload2), ((TextView) activity.findViewById(R.id.error_panel_desc)).getText().toString());
		assertFalse(obbFile.exists());
	}

	@Test
	public void aPartialCacheIsResumedOrDownloadedAgain() throws Exception
	{
		for (String url : new String[]{url() + "/ranges/main.obb", url() + "/main.obb"})
		{
			mountStorage();
			// A 102400-byte prefix of the file is left in the cache before the activity starts.
			Files.write(new File(app().getObbDir(), "obb.cache").toPath(), Arrays.copyOf(obb, 100 * 1024));
			activity = start(null).get();

			// The ranged server sends only the rest. The plain one ignores Range and sends all
			// 307200 bytes with 200. Either way the result must equal the full file.
			loadObbFromUrl(url);

			waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
			assertArrayEquals(obb, Files.readAllBytes(obbFile.toPath()));
			returnFromInvisibleActivity(activity);
		}
	}

	@Test
	public void aWholeCacheFileIsMovedIntoPlace() throws Exception
	{
		for (String url : new String[]{url() + "/ranges/main.obb", url() + "/main.obb"})
		{
			mountStorage();
			File cache = new File(app().getObbDir(), "obb.cache");
			Files.write(cache.toPath(), obb);
			// Any fixed time works here. The check below that the time survives shows the cache
			// was moved into place, not copied or fetched again.
			long written = 1000000000000L;
			cache.setLastModified(written);
			activity = start(null).get();

			loadObbFromUrl(url);

			waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
			assertFalse(cache.exists());
			assertArrayEquals(obb, Files.readAllBytes(obbFile.toPath()));
			assertEquals(written, obbFile.lastModified());
			// No download ran, so the progress text stays hidden.
			assertFalse(shows(activity.findViewById(R.id.download_progress_text)));
			returnFromInvisibleActivity(activity);
		}
	}

	private void loadObbFromUrl(String url)
	{
		((LoadObbComponent) activity.getObbLoader()).loadObbFromUrl("ObbView", url, "obb.cache");
	}

	private String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
