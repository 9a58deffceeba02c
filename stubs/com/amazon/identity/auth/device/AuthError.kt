/*
 * Stand-in for Login with Amazon's AuthError (vendor jar, not served by any registry).
 */
package com.amazon.identity.auth.device

class AuthError(message: String?) : Exception(message)
