package com.Renrivo.android.slitte.events

/**
 * accessCode may be null. canceled reports cancellation separately from it.
 */
class OnInstaLoggedInEvent(val accessCode: String?, val canceled: Boolean)
