package com.Renrivo.android.slitte.data.model

/**
 * The token a page's access token listener gets outside the chayns web views.
 */
class AccessToken(val accessToken: String)
