/*
 * Collects toast settings, resolves the numeric type to a ToastTypes constant, and passes every
 * field to execute in a fixed order. The defaults give a neutral, non-permanent toast with show
 * true and duration 5000.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class ShowToast : BaseChaynsCall() {

    var type: Int? = ToastTypes.NEUTRAL.value
    var title: String? = null
    var description: String? = null
    var linkText: String? = null
    var icon: String? = null
    var showDurationBar: Boolean = false
    var showCloseIcon: Boolean = false
    var permanent: Boolean = false
    var show: Boolean = true
    var duration = 5000L
    var callback: String? = null
    var onCloseCallback: String? = null

    /**
     * Maps the numeric type to its enum constant; an unknown or null type shows a NEUTRAL toast.
     */
    private fun parseToastType(): ToastTypes? {
        with(ToastTypes.values()) {
            forEach {
                // Returns the first constant whose value equals type; a null type matches none,
                // since every value is a non-null Int.
                if (it.value == type) return it
            }
        }
        return null
    }

    override fun call() {
        with(this) {
            execute(title, description, linkText, icon, parseToastType() ?: ToastTypes.NEUTRAL, showDurationBar, showCloseIcon, permanent,
                    show, duration, callback, onCloseCallback)
        }
    }

    enum class ToastTypes(val value: Int = 1) {
        /**
         * These are the type codes that parseToastType matches, so type 3 gives WARNING.
         */
        NEUTRAL(1), SUCCESS(2), WARNING(3), ERROR(4)
    }
}
