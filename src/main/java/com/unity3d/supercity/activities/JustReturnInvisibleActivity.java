/*
 * Activity that finishes as soon as it is created, so launching it shows nothing.
 */
package com.unity3d.supercity.activities;

import android.app.Activity;
import android.os.Bundle;

public class JustReturnInvisibleActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
