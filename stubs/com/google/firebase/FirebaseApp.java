package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's app setup (Firebase is not served here in a version the code fits):
 * the other Firebase stand-ins need no set-up, so there is nothing to initialize.
 */
public class FirebaseApp
{
	public static void initializeApp(Context context)
	{
	}
}
