package androidx.work;

/**
 * Part of a small replacement of WorkManager: what a worker is created with.
 */
public final class WorkerParameters
{
	final Data inputData;

	WorkerParameters(Data inputData)
	{
		this.inputData = inputData;
	}
}
