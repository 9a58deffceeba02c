package com.Renrivo.android.slitte.events

/**
 * Posted when a push arrives: the push event (push and category) as JSON, or the raw payload for
 * pushes without a tapp.
 */
data class OnPushArrivedEvent(val jsonPush: String)
