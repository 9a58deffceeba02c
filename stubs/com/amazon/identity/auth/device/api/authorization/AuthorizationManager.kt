/*
 * Stand-in for Login with Amazon's authorization API (vendor jar, not served by any registry).
 * There is no Amazon account service here: an authorization ends as cancelled when the activity
 * resumes, and a sign-out succeeds at once.
 */
package com.amazon.identity.auth.device.api.authorization

import android.content.Context
import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.Listener
import com.amazon.identity.auth.device.api.workflow.RequestContext

class AuthCancellation(val description: String)

class AuthorizeResult(val accessToken: String?)

abstract class AuthorizeListener {
    abstract fun onSuccess(result: AuthorizeResult)

    abstract fun onError(error: AuthError)

    abstract fun onCancel(cancellation: AuthCancellation)
}

class AuthorizeRequest private constructor(val requestContext: RequestContext) {
    class Builder(private val requestContext: RequestContext) {
        fun build(): AuthorizeRequest = AuthorizeRequest(requestContext)
    }
}

object AuthorizationManager {
    @JvmStatic
    fun authorize(request: AuthorizeRequest) {
        request.requestContext.cancel("Login with Amazon is not available")
    }

    @JvmStatic
    fun signOut(context: Context, listener: Listener<Void?, AuthError>) {
        listener.onSuccess(null)
    }
}
