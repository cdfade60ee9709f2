/*
 * Gives Unity code the current Firebase token and registers which game object gets token notices.
 * It keeps the name so that connect can register it again after disconnect has cleared the
 * listener in FirebaseInstanceIdService.
 */
package com.unity3d.supercity.utils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.garrolia.supercity.services.FirebaseInstanceIdService;

public class FirebaseMessagingController {

    private String gameObjectName;

    public FirebaseMessagingController() {
    }

    public String getToken(){
        // This can be null when no token has been generated yet.
        return FirebaseInstanceId.getInstance().getToken();
    }

    public void setTokenListener(String gameObjectName){
        this.gameObjectName=gameObjectName;
        FirebaseInstanceIdService.SetListenerGameObjectName(gameObjectName);
    }

    public void connect() {
        if (gameObjectName != null) {
            FirebaseInstanceIdService.SetListenerGameObjectName(gameObjectName);
        }
    }

    public void disconnect() {
        FirebaseInstanceIdService.SetListenerGameObjectName(null);
    }
}
