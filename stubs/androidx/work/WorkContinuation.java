package androidx.work;

/**
 * Part of a small replacement of WorkManager: unique work that is ready to be enqueued.
 */
public final class WorkContinuation
{
	private final WorkManager workManager;
	private final String uniqueWorkName;
	private final ExistingWorkPolicy policy;
	private final OneTimeWorkRequest request;

	WorkContinuation(WorkManager workManager, String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request)
	{
		this.workManager = workManager;
		this.uniqueWorkName = uniqueWorkName;
		this.policy = policy;
		this.request = request;
	}

	public void enqueue()
	{
		workManager.enqueue(uniqueWorkName, policy, request);
	}
}
