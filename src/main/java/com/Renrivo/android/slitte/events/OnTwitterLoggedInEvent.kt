package com.Renrivo.android.slitte.events

/**
 * The OAuth 1.0a result: the token and its verifier, both null when canceled.
 */
class OnTwitterLoggedInEvent(val oauthToken: String?, val oauthVerifier: String?, val canceled: Boolean)
