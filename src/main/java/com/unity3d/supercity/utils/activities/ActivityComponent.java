/*
 * Callbacks that a hosting activity forwards to each registered component for lifecycle,
 * activity-result and permission-result events.
 */
package com.unity3d.supercity.utils.activities;

import android.content.Intent;

public interface ActivityComponent 
{
	void onResume();
	void onPause();
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	void onDestroy();
}
