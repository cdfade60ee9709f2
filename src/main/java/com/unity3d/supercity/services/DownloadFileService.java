/*
 * WorkManager worker that downloads one file over HTTP into a cache file in the app's obb
 * directory. It resumes from the cached length with a Range header and renames the finished cache
 * to the main expansion file name. Progress and state go out as local broadcasts whose action and
 * extra key are the same string, which DevObbController's receivers read. Failures end in a
 * failed-state broadcast, while doWork returns SUCCESS in every case. Each constructed worker
 * takes a log tag numbered by a counter kept in shared preferences.
 */
package com.unity3d.supercity.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.ObbDownloadState;
import com.unity3d.supercity.SuperCityApp;
import com.unity3d.supercity.utils.LogConsole;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadFileService extends Worker
{
	/**
	 * A 128 KiB buffer; each read that returns bytes sends one progress broadcast.
	 */
	private static final int CHUNK_BUFFER_SIZE = 128 * 1024;
	/**
	 * Read timeout in milliseconds; a stalled read raises SocketTimeoutException, which is
	 * reported as STATE_FAILED_FETCHING_URL.
	 */
	private static final int REQUEST_TIMEOUT = 15000;

	public static String PROGRESS_ACTION = "PROGRESS_ACTION";
	public static String STATE_CHANGE_ACTION = "STATE_CHANGE_ACTION";

	public static String DATA_URL_KEY = "DATA_URL_KEY";
	public static String DATA_CACHE_FILENAME_KEY = "DATA_CACHE_FILENAME_KEY";

	private final LogConsole lc;

	public DownloadFileService(@NonNull Context context, @NonNull WorkerParameters workerParams)
	{
		super(context, workerParams);

		// The tag is read before the counter is raised, so the first worker logs as [0] and the
		// next as [1].
		String logTag = getIndexedName(SuperCityApp.getInstance());
		lc = new LogConsole(logTag, true);
		incrementIndex();
	}

	@NonNull
	@Override
	public Result doWork()
	{
		lc.log("start");
		doWorkInternal();
		lc.log("finish");

		return Result.SUCCESS;
	}

	private void doWorkInternal()
	{
		notifyStateChange(ObbDownloadState.STATE_CONNECTING);

		Response response = null;
		try
		{
			String url = getInputData().getString(DATA_URL_KEY);
			String cacheFileName = getInputData().getString(DATA_CACHE_FILENAME_KEY);

			File obbFolder = getApplicationContext().getObbDir();
			// A null obb directory, or a missing one that cannot be created, ends in STATE_FAILED
			// through the generic catch.
			if (obbFolder == null || (!obbFolder.exists() && !obbFolder.mkdir()))
			{
				throw new Exception("can't create obb directory: " + obbFolder);
			}

			// getObbDir already gives an absolute path, so the leading slash doubles the first
			// separator, and File collapses the doubled slash.
			File destFile = new File(String.format(
					"/%s/main.%s.%s.obb",
					obbFolder,
					// expansion file version code
					138,
					getApplicationContext().getPackageName()));
			File cacheFile = getDownloadCache(obbFolder, cacheFileName);
			lc.log("cache file exists: " + cacheFile.exists() + " at " + cacheFile);

			// Bytes already in the cache: 0 for a newly created file, otherwise its length.
			long downloaded = 0;
			if (cacheFile.exists())
			{
				downloaded = cacheFile.length();
			}
			else
			{
				if (!cacheFile.createNewFile())
				{
					throw new Exception("can't create cache file: " + cacheFile);
				}
			}

			OkHttpClient client = new OkHttpClient.Builder()
					.readTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
					.build();
			// With 1000 cached bytes the header reads "bytes=1000-", which asks the server for
			// everything from offset 1000 on.
			Request request = new Request.Builder()
					.url(url)
					.addHeader("Range", "bytes=" + downloaded + "-")
					.build();

			response = client.newCall(request).execute();

			// contentLength is -1 when the length is unknown. With 1000 cached bytes and a
			// 5000-byte file, a 206 reply gives 4000, and total becomes 5000. A server that
			// ignores Range answers 200 with 5000, so downloaded is reset to 0.
			long total = response.body().contentLength();
			if (response.code() == 416)
			{
				// No bytes lie past the cache: it already holds the whole file.
				total = downloaded;
			}
			else if (!response.isSuccessful())
			{
				throw new Exception("http " + response.code() + " for url: " + url);
			}
			else if (response.code() == 206 && total >= 0)
			{
				// A partial reply holds only the bytes after the cache.
				total += downloaded;
			}
			else if (downloaded < total)
			{
				// The whole file came back, so it is written over the cache.
				downloaded = 0;
			}
			// A negative total means the length stayed unknown, because -1 is neither adjusted by
			// the 206 branch nor larger than any count.
			if (total < 0)
			{
				throw new Exception("no file for url: " + url);
			}
			else if (downloaded >= total)
			{
				// With 5000 cached bytes, a 200 reply of 5000 bytes reaches this branch: no body
				// is read, and the cache is moved as it is.
				lc.logWarning("cache file probably downloaded - moving it to destination " + destFile);
				if (cacheFile.renameTo(destFile))
				{
					notifyStateChange(ObbDownloadState.STATE_COMPLETED);
				}
				else
				{
					throw new Exception(String.format("can't rename %s to %s", cacheFile, destFile));
				}
			}
			else
			{
				notifyStateChange(ObbDownloadState.STATE_DOWNLOADING);

				byte[] buffer = new byte[CHUNK_BUFFER_SIZE];

				// For a full 200 reply downloaded was reset to 0, so the stream opened below
				// truncates the old cache instead of appending to it.
				InputStream inputStream = response.body().byteStream();
				// Resuming appends, which keeps the cached bytes and writes new ones after them.
				FileOutputStream outputStream = new FileOutputStream(cacheFile, downloaded > 0);

				try
				{
					int readBytes;
					do
					{
						readBytes = inputStream.read(buffer);
						if (readBytes > 0)
						{
							outputStream.write(buffer, 0, readBytes);
							outputStream.flush();

							downloaded += readBytes;
							// With a total of 5000 and 3000 bytes written so far, this sends
							// DownloadProgressInfo(5000, 3000, 0, 0).
							notifyProgress(downloaded, total);
						}
						else
						{
							// End of stream ends the loop; below total the cache is kept for the next run.
							break;
						}
					} while (downloaded < total);
				}
				finally
				{
					// The output is closed here before any rename, so every written byte is in the
					// cache file when it is moved.
					outputStream.close();
					inputStream.close();
				}

				// After a short stream the cache keeps its partial bytes, and the next run asks
				// for the rest from that length.
				if (downloaded < total)
				{
					throw new Exception(String.format("stream ended at %s of %s bytes", downloaded, total));
				}
				if (cacheFile.renameTo(destFile))
				{
					notifyStateChange(ObbDownloadState.STATE_COMPLETED);
				}
				else
				{
					throw new Exception(String.format("can't rename %s to %s", cacheFile, destFile));
				}
			}
		}
		catch (SocketTimeoutException ex)
		{
			lc.reportError(ex);
			notifyStateChange(ObbDownloadState.STATE_FAILED_FETCHING_URL);
		}
		catch (Exception ex)
		{
			lc.reportError(ex);
			notifyStateChange(ObbDownloadState.STATE_FAILED);
		}
		finally
		{
			// The response is closed on every path, including exceptions thrown after execute
			// returned.
			if (response != null)
			{
				response.close();
			}
		}
	}

	private void notifyStateChange(ObbDownloadState state)
	{
		lc.log(state.toString());
		Intent localIntent = new Intent(STATE_CHANGE_ACTION)
				.putExtra(STATE_CHANGE_ACTION, state.toInt());

		// Uses the application context's manager, which is the same instance DevObbController
		// registers its receivers on.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
	}

	private void notifyProgress(long downloaded, long total)
	{
		Intent localIntent = new Intent(PROGRESS_ACTION)
				.putExtra(PROGRESS_ACTION, new DownloadProgressInfo(total, downloaded, 0, 0));

		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
	}

	@Override
	public void onStopped(boolean cancelled)
	{
		super.onStopped(cancelled);

		lc.log("cancelled: " + cancelled);
	}

	private static String getIndexedName(Context context)
	{
		// The preferences file is named after this class and holds only the "ind" counter.
		SharedPreferences prefs = context.getSharedPreferences(DownloadFileService.class.getName(), Context.MODE_PRIVATE);
		int ind = prefs.getInt("ind", 0);

		return DownloadFileService.class.getName() + "[" + ind + "]";
	}

	private static void incrementIndex()
	{
		SharedPreferences prefs = SuperCityApp.getInstance().getSharedPreferences(DownloadFileService.class.getName(), Context.MODE_PRIVATE);
		int ind = prefs.getInt("ind", 0);

		prefs.edit().putInt("ind", ind + 1).apply();
	}

	// Returns the cache file with the given name and deletes every other file in the directory.
	private File getDownloadCache(File parent, String fileName)
	{
		File result = null;

		for (File file : parent.listFiles())
		{
			if (file.getName().equals(fileName))
			{
				result = file;
			}
			else if (!file.delete())
			{
				lc.logError("can't delete old cache: " + file);
			}
		}

		if (result == null)
		{
			// The file does not exist yet; doWorkInternal creates it when exists() is false.
			result = new File(parent + "/" + fileName);
		}

		return result;
	}
}
