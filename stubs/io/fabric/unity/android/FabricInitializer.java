package io.fabric.unity.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric's Unity initializer (no registry reached here serves Fabric): it only logs
 * that the app asked for it.
 */
public class FabricInitializer
{
	public enum Caller
	{
		Android
	}

	public static void initializeFabric(Context context, Caller caller)
	{
		Log.i("Fabric", "initializeFabric " + context.getPackageName() + " from " + caller);
	}
}
