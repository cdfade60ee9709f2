package androidx.work;

import android.content.Context;

/**
 * Part of a small replacement of WorkManager: work that WorkManager runs once on a background
 * thread.
 */
public abstract class Worker
{
	public enum Result
	{
		SUCCESS
	}

	private final Context applicationContext;
	private final WorkerParameters workerParams;

	public Worker(Context context, WorkerParameters workerParams)
	{
		this.applicationContext = context.getApplicationContext();
		this.workerParams = workerParams;
	}

	public final Context getApplicationContext()
	{
		return applicationContext;
	}

	public final Data getInputData()
	{
		return workerParams.inputData;
	}

	public abstract Result doWork();

	/**
	 * Called when the work is replaced while it runs; doWork is not interrupted.
	 */
	public void onStopped(boolean cancelled)
	{
	}
}
