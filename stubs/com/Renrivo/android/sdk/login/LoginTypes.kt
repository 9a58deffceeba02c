/*
 * Stand-in for the login SDK's LoginTypes (SDK not served): how a session was opened.
 */
package com.Renrivo.android.sdk.login

enum class LoginTypes {
    None,
    Facebook
}
