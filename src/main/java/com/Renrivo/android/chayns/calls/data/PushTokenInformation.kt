package com.Renrivo.android.chayns.calls.data

/** The device's push registration as told to the page. */
class PushTokenInformation(val token: String?, val provider: String?)
