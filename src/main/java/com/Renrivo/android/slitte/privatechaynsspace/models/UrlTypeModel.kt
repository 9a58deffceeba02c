package com.Renrivo.android.slitte.privatechaynsspace.models

/**
 * Selects the space a request goes to: a site's user (siteId and uacId), an intercom thread, or,
 * with neither, the person's own space.
 */
data class UrlTypeModel(
    val siteId: String? = null,
    val uacId: String? = null,
    val intercomThreadId: String? = null
)
