/*
 * Stand-in for Google Play services Wallet's entry point (com.google.android.gms:play-services-wallet,
 * not served by the registry): hands out the stand-in PaymentsClient for the wallet options.
 */
package com.google.android.gms.wallet

import android.app.Activity

object Wallet {
    @JvmStatic
    fun getPaymentsClient(activity: Activity, options: WalletOptions): PaymentsClient = PaymentsClient(options.environment)

    class WalletOptions private constructor(val environment: Int) {
        class Builder {
            private var environment = 1

            fun setEnvironment(environment: Int) = apply { this.environment = environment }

            fun build() = WalletOptions(environment)
        }
    }
}
