package com.google.android.vending.expansion.downloader;

import android.content.Context;

/**
 * Part of a small replacement of the expansion downloader library's client side.
 */
public class Helpers
{
	/**
	 * The id of the app's string of that name, or 0 where there is none.
	 */
	public static int getStringResource(Context context, String name)
	{
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
