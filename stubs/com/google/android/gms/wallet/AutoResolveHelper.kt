/*
 * Stand-in for Google Play services Wallet's AutoResolveHelper (com.google.android.gms:play-services-wallet,
 * not served by the registry): only the result code the Google Pay sheet reports on an error.
 */
package com.google.android.gms.wallet

object AutoResolveHelper {
    const val RESULT_ERROR = 1
}
