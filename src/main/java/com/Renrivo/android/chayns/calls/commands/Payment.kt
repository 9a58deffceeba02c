/*
 * Maps each payment call's integer code to a reflective Type for RootChaynsCall around that call's
 * data class, with 0 kept for UNKNOWN. The companion lookup turns a received code back into its
 * entry.
 */
package com.Renrivo.android.chayns.calls.commands

import com.Renrivo.android.chayns.calls.action.base.RootChaynsCall
import com.Renrivo.android.chayns.calls.action.base.UnknownCall
import com.Renrivo.android.chayns.calls.action.payment.ClearSumupTerminalSettingsCall
import com.Renrivo.android.chayns.calls.action.payment.GooglePayAvailableCall
import com.Renrivo.android.chayns.calls.action.payment.GooglePayPaymentCall
import com.Renrivo.android.chayns.calls.action.payment.PaylevenPaymentCall
import com.Renrivo.android.chayns.calls.action.payment.SumupPaymentCall
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

enum class Payment(override val value: Int, override val type: Type) : IChaynsCallAction {

    /**
     * The anonymous TypeToken subclass keeps the generic argument, here
     * RootChaynsCall<UnknownCall>, at runtime, which a plain class literal would erase.
     */
    UNKNOWN(
        0, object : TypeToken<RootChaynsCall<UnknownCall>>() {}.type),
    PAYLEVEN_PAYMENT(
        1, object : TypeToken<RootChaynsCall<PaylevenPaymentCall>>() {}.type),

    SUMUP_PAYMENT(
            2, object : TypeToken<RootChaynsCall<SumupPaymentCall>>() {}.type),

    CLEAR_SUMUP_TERMINAL_SETTINGS(
            3, object : TypeToken<RootChaynsCall<ClearSumupTerminalSettingsCall>>() {}.type),

    GOOGLEPAY_AVAILABLE(
            4, object : TypeToken<RootChaynsCall<GooglePayAvailableCall>>() {}.type),

    GOOGLEPAY_PAYMENT(
            5, object : TypeToken<RootChaynsCall<GooglePayPaymentCall>>() {}.type),
    ;

    companion object {
        /**
         * Scans entries in declaration order and returns the first with a matching value; an
         * unlisted code such as 9 yields null, not UNKNOWN, so callers must handle null.
         */
        fun getCallData(value: Int): Payment? {
            Payment.values().forEach {
                if (it.value == value) return it
            }
            return null
        }
    }
}
