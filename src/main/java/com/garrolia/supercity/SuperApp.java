/*
 * Initializes Fabric and then Firebase when the application process is created, before the app's
 * activities or services are started.
 */
package com.garrolia.supercity;

import android.app.Application;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import io.fabric.unity.android.FabricInitializer;

public class SuperApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("AA","onCreate");
        FabricInitializer.initializeFabric(this, FabricInitializer.Caller.Android);
        FirebaseApp.initializeApp(this);
    }
}
