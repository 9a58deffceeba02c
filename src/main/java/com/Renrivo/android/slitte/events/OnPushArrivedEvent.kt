package com.Renrivo.android.slitte.events

/**
 * payload is the push as JSON: the push with its category, or the raw payload.
 */
data class OnPushArrivedEvent(val payload: String)
