package com.Renrivo.android.extensions

import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * Names where an action came from, for logs and logout reasons: the caller's prefix plus the tapp
 * the web view shows, e.g. "Call 52 - tapp 1234".
 */
fun IChaynsWebView.getSourceId(prefix: String): String {
    val tappId = tab?.tappID
    return if (tappId != null) "${prefix}tapp $tappId" else "${prefix}no tapp"
}
