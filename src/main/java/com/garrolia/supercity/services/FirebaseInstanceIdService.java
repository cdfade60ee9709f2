/*
 * Tells a Unity game object, through an OnTokenAvailable message with an empty payload, that a
 * Firebase instance ID token can be read. The static flag starts false, so the first non-blank
 * listener registration sends the message. A refresh that finds no listener clears the flag, so
 * the next registration delivers the missed notice.
 */
package com.garrolia.supercity.services;

import com.unity3d.player.UnityPlayer;
import com.unity3d.supercity.utils.StrUtils;

public class FirebaseInstanceIdService extends com.google.firebase.iid.FirebaseInstanceIdService {

    private static final String onTokenRefreshMethodName="OnTokenAvailable";
    private static boolean tokenRefreshHandled=false;

    private static final Object listenerLock = new Object();
    private static String listenerGameObjectName;

    public static void SetListenerGameObjectName(String gameObject) {
        synchronized (listenerLock) {
            listenerGameObjectName = gameObject;
            if (!tokenRefreshHandled && !StrUtils.isBlank(listenerGameObjectName)) {
                UnityPlayer.UnitySendMessage(listenerGameObjectName, onTokenRefreshMethodName, "");
                tokenRefreshHandled = true;
            }
        }
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        synchronized (listenerLock) {
            if (!StrUtils.isBlank(listenerGameObjectName)) {
                UnityPlayer.UnitySendMessage(listenerGameObjectName, onTokenRefreshMethodName, "");
                tokenRefreshHandled = true;
            }else{
                // With no listener yet, the notice stays pending for SetListenerGameObjectName.
                tokenRefreshHandled=false;
            }
        }
    }

}
