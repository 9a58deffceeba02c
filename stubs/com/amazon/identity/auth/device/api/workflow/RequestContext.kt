/*
 * Stand-in for Login with Amazon's RequestContext (vendor jar, not served by any registry): it
 * holds the listener of an authorization and hands it a result when the activity resumes.
 */
package com.amazon.identity.auth.device.api.workflow

import android.content.Context
import com.amazon.identity.auth.device.api.authorization.AuthCancellation
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener

class RequestContext private constructor(val context: Context) {
    private var listener: AuthorizeListener? = null
    private var pending: AuthCancellation? = null

    fun registerListener(listener: AuthorizeListener) {
        this.listener = listener
    }

    internal fun cancel(cause: String) {
        pending = AuthCancellation(cause)
    }

    /** Delivers a pending result, as the SDK does when its browser flow returns. */
    fun onResume() {
        val result = pending ?: return
        pending = null
        listener?.onCancel(result)
    }

    companion object {
        @JvmStatic
        fun create(context: Context): RequestContext = RequestContext(context)
    }
}
