package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Shows or hides the wait cursor.
 *
 * @property show Shows the wait cursor if true, hides it otherwise
 * @property timeout Optional time in ms after which the cursor hides itself
 * @property text Optional text below the cursor
 * @property progress Optional progress in percent
 * @property progressText Optional text beside the progress
 * @property disappearTimeout Delay in ms before hiding
 */
class ShowWaitcursorCall : BaseChaynsCall() {
    private var show: Boolean? = null
    private var timeout: Long? = null
    private var text: String? = null
    private var progress: Int? = null
    private var progressText: String? = null
    private var disappearTimeout: Long = 0

    override fun filterRequiredParameters() = arrayOf(show)

    override fun call() {
        execute(show!!, timeout, text, progress, progressText, disappearTimeout)
    }
}
