package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view (the engine is not rebuilt here): a plain solid
 * colour where the game would draw. UnitySendMessage logs each message under the tag "Unity", so
 * a run can read what the game would have received.
 */
public class UnityPlayer extends FrameLayout
{
	public static final String LOG_TAG = "Unity";

	public UnityPlayer(Context context)
	{
		super(context);
		setBackgroundColor(Color.rgb(46, 125, 50));
		setFocusable(true);
	}

	public static void UnitySendMessage(String gameObject, String method, String argument)
	{
		Log.i(LOG_TAG, gameObject + "." + method + "(" + argument + ")");
	}

	public void quit()
	{
		// no engine runs behind this view, so there is nothing to stop
	}
}
