package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics (no registry reached here serves it): an exception is logged instead
 * of being sent.
 */
public class Crashlytics
{
	public static void logException(Throwable throwable)
	{
		Log.e("Crashlytics", "logException", throwable);
	}
}
