/*
 * Application subclass that logs its creation, initializes Fabric for the Android caller, then
 * publishes itself through a static getter.
 */
package com.unity3d.supercity;

import android.app.Application;

import com.unity3d.supercity.utils.LogConsole;

import io.fabric.unity.android.FabricInitializer;

public class SuperCityApp extends Application {
	private static final LogConsole lc = new LogConsole(SuperCityApp.class);
	private static SuperCityApp instance;

	/**
	 * Returns null until onCreate has run, including during the Fabric call.
	 */
	public static SuperCityApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		lc.log();
        FabricInitializer.initializeFabric(this, FabricInitializer.Caller.Android);
		instance = this;
	}
}
