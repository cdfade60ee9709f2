package com.unity3d.supercity.utils.activities;

import android.content.Intent;

/**
 * An ActivityComponent whose callbacks do nothing, so a component overrides only those it needs.
 */
public abstract class ActivityComponentAdapter implements ActivityComponent
{
	@Override
	public void onResume()
	{
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	}

	@Override
	public void onDestroy()
	{
	}
}
