/*
 * Stand-in for Login with Amazon's result listener (vendor jar, not served by any registry).
 */
package com.amazon.identity.auth.device.api

interface Listener<T, U> {
    fun onSuccess(response: T)

    fun onError(error: U)
}
