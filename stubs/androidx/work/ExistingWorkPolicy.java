package androidx.work;

/**
 * Part of a small replacement of WorkManager: what to do with the work that runs under a unique
 * name. REPLACE stops it and starts the new work.
 */
public enum ExistingWorkPolicy
{
	REPLACE
}
