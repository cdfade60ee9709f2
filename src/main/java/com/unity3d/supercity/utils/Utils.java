/*
 * Holds two static helpers: one derives a log tag from a class name, and one builds a
 * PendingIntent that opens the app's launch activity.
 */
package com.unity3d.supercity.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class Utils
{
    private Utils()
    {        
    }

    public static String fileNameFor(Class clazz)
    {
        // Removes that package text wherever it appears, so com.unity3d.supercity.utils.Report
        // becomes utils.Report.
        return clazz.getName().replace("com.unity3d.supercity.", ""); 
    }

    public static PendingIntent CreateLaunchActivityPendingIntent(Context context)
    {
        final String packageName = context.getPackageName();

        LogConsole.info("Utils", "CreateLaunchActivityPendingIntent: package = %s", packageName);

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one matching
        // PendingIntent and update its extras.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
