/*
 * Subclasses Firebase's messaging service and leaves all its handling inherited.
 */
package com.unity3d.supercity.services;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{

}
