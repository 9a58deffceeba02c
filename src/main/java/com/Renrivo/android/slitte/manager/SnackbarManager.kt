package com.Renrivo.android.slitte.manager

import android.view.View
import android.widget.TextView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

/** Shows a page's snackbar (SHOW_SNACKBAR) in the screen's snackbar container. */
class SnackbarManager private constructor() {

    /** What the snackbar shows; colors are ARGB ints (0 keeps the default). */
    class Options {
        var message: String? = null
            private set
        var messageColor = 0
            private set
        var icon: String? = null
            private set
        var iconStyle: Int? = null
            private set
        var iconColor = 0
            private set
        var action: String? = null
            private set
        var actionColor = 0
            private set
        var backgroundColor = 0
            private set
        var permanent = false
            private set
        var duration = 0
            private set

        fun setMessage(message: String?) = apply { this.message = message }
        fun setMessageColor(color: Int) = apply { messageColor = color }
        fun setIcon(icon: String?) = apply { this.icon = icon }
        fun setIconStyle(style: Int?) = apply { iconStyle = style }
        fun setIconColor(color: Int) = apply { iconColor = color }
        fun setAction(action: String?) = apply { this.action = action }
        fun setActionColor(color: Int) = apply { actionColor = color }
        fun setBackgroundColor(color: Int) = apply { backgroundColor = color }
        fun setPermanent(permanent: Boolean) = apply { this.permanent = permanent }
        fun setDuration(duration: Int) = apply { this.duration = duration }
    }

    /** [onButton] runs when the action is tapped, [onClosed] when the snackbar goes otherwise. */
    fun showSnackbar(container: View, options: Options, onClosed: () -> Unit, onButton: () -> Unit) {
        container.post {
            val length = when {
                options.permanent -> Snackbar.LENGTH_INDEFINITE
                options.duration > 0 -> options.duration
                else -> Snackbar.LENGTH_LONG
            }
            val snackbar = Snackbar.make(container, options.message ?: "", length)
            if (options.backgroundColor != 0) snackbar.view.setBackgroundColor(options.backgroundColor)
            if (options.messageColor != 0) {
                snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.setTextColor(options.messageColor)
            }
            var buttonClicked = false
            if (!options.action.isNullOrEmpty()) {
                snackbar.setAction(options.action) {
                    buttonClicked = true
                    onButton()
                }
                if (options.actionColor != 0) snackbar.setActionTextColor(options.actionColor)
            }
            snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    if (!buttonClicked) onClosed()
                }
            })
            snackbar.show()
        }
    }

    companion object {
        private val instance = SnackbarManager()

        @JvmStatic
        fun getINSTANCE(): SnackbarManager = instance
    }
}
