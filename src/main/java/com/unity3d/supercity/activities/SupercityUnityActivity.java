/*
 * Hosts the Unity player inside a custom layout with a splash overlay, builds the native
 * controllers that Unity reaches through untyped getters, and forwards the launch intent's data
 * URI to a Unity callback. The URI is held until Unity calls SetActivityIsReady with a target
 * object and method, then sent once and cleared. The push controller is connected while the
 * activity is resumed and disconnected on pause.
 */
package com.unity3d.supercity.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.garrolia.supercity.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.supercity.activities.components.LoadObbComponent;
import com.unity3d.supercity.nativeapi.FirebaseMessagingController;
import com.unity3d.supercity.nativeapi.LocalNotificationController;
import com.unity3d.supercity.nativeapi.SystemInfoFacade;
import com.unity3d.supercity.utils.LogConsole;
import com.unity3d.supercity.utils.activities.CompositeUnityActivity;

public final class SupercityUnityActivity extends CompositeUnityActivity {
	private static LogConsole lc = new LogConsole(SupercityUnityActivity.class);

	private Uri data;
	private boolean isActivityReady;
	private String callBackGameObjectName, callBackMethodName;
	private LocalNotificationController localNotificationController;
	private LoadObbComponent loadObbComponent;
	private SystemInfoFacade systemInfoFacade;
	private View splashScreen;

	private final FirebaseMessagingController pushController = new FirebaseMessagingController();

	public Object getPushController() {
		return pushController;
	}

	public Object getLocalNotificationController() {
		return this.localNotificationController;
	}

	public Object getSystemInfoFacade() {
		return this.systemInfoFacade;
	}

	public Object getObbLoader() {
		return this.loadObbComponent;
	}

	/**
	 * Posts to the UI thread because views may only be changed there; clearing the field makes
	 * later calls do nothing.
	 */
	public void hideSplashScreen() {
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (splashScreen != null) {
                    ViewGroup parent = (ViewGroup) splashScreen.getParent();
                    parent.removeView(splashScreen);
					splashScreen = null;
                }
            }
		});
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A player still held from an earlier run is quit before the base class sets up a new one.
        if (mUnityPlayer != null)
			mUnityPlayer.quit();

        super.onCreate(savedInstanceState);

		lc.log();

		// The Unity view, taken as the content view's first child, is moved into the inflated
		// layout's holder so the splash overlay can sit above it.
		ViewGroup contentView = findViewById(android.R.id.content);
		View unity = contentView.getChildAt(0);
		contentView.removeView(unity);
		LayoutInflater.from(this).inflate(R.layout.supercity_unity_activity, contentView);
		FrameLayout playerHolder = findViewById(R.id.unity_player_holder);
		playerHolder.addView(unity);

		unity.requestFocus();

		this.splashScreen = findViewById(R.id.splash_overlay);

		this.localNotificationController = new LocalNotificationController(this);
		this.systemInfoFacade = new SystemInfoFacade(this);
		this.loadObbComponent = new LoadObbComponent(this);

		this.AddComponent(this.loadObbComponent);
	}

	/**
	 * Delivers any URI held from onResume, then clears it on both the field and the intent so it
	 * is sent only once.
	 */
	public void SetActivityIsReady(String callBackGameObjectName, String callBackMethodName){
		this.isActivityReady = true;
		this.callBackGameObjectName = callBackGameObjectName;
		this.callBackMethodName = callBackMethodName;

        if (data != null) {
			UnityPlayer.UnitySendMessage(callBackGameObjectName, callBackMethodName, data.toString());
			data = null;
			getIntent().setData(null);
		}
	}
	
	@Override
	protected void onResume () {
		this.pushController.connect();
		super.onResume();
        Intent intent = getIntent();
        if (intent != null) {
            // Overwrites the held URI on each resume; before Unity is ready it waits here for
            // SetActivityIsReady.
            data = intent.getData();
			if (isActivityReady && data != null) {
				UnityPlayer.UnitySendMessage(callBackGameObjectName, callBackMethodName, data.toString());
				data = null;
				// Clearing the intent's data keeps the same link from being sent again on the next
				// resume.
				intent.setData(null);
			}
        }
	}

	@Override
	protected void onPause () {
		super.onPause();
		pushController.disconnect();
	}

	@Override
	protected void onDestroy () {
		// Any Throwable from the base teardown is logged to Crashlytics instead of propagating.
		try {
			super.onDestroy();
		}
		catch (Throwable t) {
			Crashlytics.logException(t);
		}
	}	
}
