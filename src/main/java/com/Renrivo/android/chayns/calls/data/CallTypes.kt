package com.Renrivo.android.chayns.calls.data

import com.Renrivo.android.chayns.calls.commands.IChaynsCallAction
import com.Renrivo.android.chayns.calls.commands.Payment

/** Keeps the payment numbers (1..5) apart from the general ones. */
enum class CallTypes {
    GENERAL,
    PAYMENT;

    companion object {
        @JvmStatic
        fun getCallTypeByAction(action: IChaynsCallAction): CallTypes =
            if (action is Payment) PAYMENT else GENERAL
    }
}
