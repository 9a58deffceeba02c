/*
 * Stand-in for the app's bridge to the embedded Unity player (the Unity engine is not available
 * here): the two callbacks through which the player hands its messages and log lines to the app.
 */
package com.Renrivo.android.slitte.unity

interface UnityMessaging {
    fun onUnityMessage(message: String)

    fun onUnityLog(message: String)
}
