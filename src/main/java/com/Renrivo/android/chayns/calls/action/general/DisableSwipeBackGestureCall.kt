package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Disables the swipe-back gesture; a swipe is reported to the callback instead.
 *
 * @property enabled Disables the gesture if true, enables it again otherwise
 */
class DisableSwipeBackGestureCall : BaseChaynsCall() {
    private var enabled = false
    private var callback: String? = null

    override fun call() {
        // The handler takes the callback first and wants one without arguments.
        execute({ -> injectJavascript(callback, null) }, enabled)
    }
}
