package com.Renrivo.android.slitte.privatechaynsspace.models

import com.Renrivo.android.slitte.BaseFragmentActivity

/**
 * Shows the bytes moved so far as wait cursor progress in percent of [totalProgress]; cancelling
 * the wait cursor calls [onCancel]. One handler may be shared by parallel transfers.
 */
class WaitCursorProgressHandler(
    private val context: BaseFragmentActivity,
    private var totalProgress: Long = 0,
    private var onCancel: (() -> Unit)? = null
) : ProgressListener {

    private var progress = 0L
    private var lastPercent = -1

    fun setTotalProgress(total: Long) {
        totalProgress = total
    }

    fun setCancel(onCancel: () -> Unit) {
        this.onCancel = onCancel
    }

    override fun updateProgress(bytes: Long) {
        val percent = synchronized(this) {
            progress += bytes
            if (totalProgress <= 0) return
            val percent = (progress * 100 / totalProgress).toInt().coerceIn(0, 100)
            // Only whole percent steps update the cursor.
            if (percent == lastPercent) return
            lastPercent = percent
            percent
        }
        context.showWaitCursor(progress = percent, onCancel = onCancel)
    }
}
