package androidx.work;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A small replacement of WorkManager (no served version has the API the code calls): each
 * enqueued request gets a new worker, created with the application context, whose doWork runs
 * on a background thread of its own.
 */
public final class WorkManager
{
	private static final WorkManager instance = new WorkManager();

	private final Map<String, Worker> runningWork = new HashMap<>();

	private WorkManager()
	{
	}

	public static WorkManager getInstance()
	{
		return instance;
	}

	public WorkContinuation beginUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request)
	{
		return new WorkContinuation(this, uniqueWorkName, policy, request);
	}

	void enqueue(final String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request)
	{
		final Worker worker = createWorker(request);
		synchronized (runningWork)
		{
			Worker running = runningWork.put(uniqueWorkName, worker);
			if (running != null && policy == ExistingWorkPolicy.REPLACE)
			{
				running.onStopped(true);
			}
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					worker.doWork();
				}
				finally
				{
					synchronized (runningWork)
					{
						runningWork.remove(uniqueWorkName, worker);
					}
				}
			}
		}, "WorkManager-" + uniqueWorkName).start();
	}

	private static Worker createWorker(OneTimeWorkRequest request)
	{
		try
		{
			return request.workerClass
					.getConstructor(Context.class, WorkerParameters.class)
					.newInstance(currentApplication(), new WorkerParameters(request.inputData));
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("can't create worker " + request.workerClass.getName(), e);
		}
	}

	/**
	 * getInstance takes no context, so the application is found as the framework knows it.
	 */
	private static Context currentApplication() throws ReflectiveOperationException
	{
		return (Context) Class.forName("android.app.ActivityThread")
				.getMethod("currentApplication")
				.invoke(null);
	}
}
