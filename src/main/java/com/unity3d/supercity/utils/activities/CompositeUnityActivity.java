/*
 * Unity player activity that relays its lifecycle, activity-result and permission-result callbacks
 * to registered ActivityComponent objects in the order they were added. Each override logs the
 * event, calls the superclass, then loops over the list. On destroy the list is emptied after the
 * last relay.
 */
package com.unity3d.supercity.utils.activities;

import android.content.Intent;
import android.support.v4.app.ActivityCompat;

import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.supercity.utils.LogConsole;

import java.util.ArrayList;
import java.util.List;

public abstract class CompositeUnityActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{	
	private static final LogConsole lc = new LogConsole(CompositeUnityActivity.class);
	
	private List<ActivityComponent> components = new ArrayList<>();
	
	/**
	 * Duplicates are not checked, so a component added twice receives every event twice; adding
	 * from inside a callback changes the list mid-loop and the ArrayList iterator fails fast.
	 */
	public void AddComponent(ActivityComponent component)
	{
		components.add(component);
	}

	@Override
	protected void onResume()
	{
		lc.log("onResume");
		super.onResume();
		for (ActivityComponent component : components)
		{
			component.onResume();
		}
	}

	@Override
	protected void onPause()
	{
		lc.log("onPause");
		super.onPause();
		for (ActivityComponent component : components)
		{
			component.onPause();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		lc.log("onActivityResult " + requestCode );
		super.onActivityResult(requestCode, resultCode, data);
		for (ActivityComponent component : components)
		{
			component.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		lc.log("onRequestPermissionsResult " + requestCode);
		// No superclass call here; only the components see the result.
		for (ActivityComponent component : components)
		{
			component.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		lc.log("onDestroy");
		super.onDestroy();
		for (ActivityComponent component : components)
		{
			component.onDestroy();
		}		
		// Drops the references once every component has been told of destruction, so the destroyed
		// activity no longer holds them.
		components.clear();
	}
}
