/*
 * Builds a snackbar request from a message, an optional icon and button, and a background color.
 * Each color string is turned into an int before everything goes to execute. execute is given a
 * lambda that passes whatever result it receives to the callback script through injectJavascript.
 */
package com.Renrivo.android.chayns.calls.action.general

import android.graphics.Color
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.google.gson.annotations.SerializedName

class ShowSnackbarCall : BaseChaynsCall() {
    private lateinit var message: ViewProperty

    private lateinit var callback: String

    private val permanent = true
    private var duration: Int = 0

    private var icon: ViewProperty? = null
    private var button: ViewProperty? = null

    private var backgroundColor: String? = null

    override fun call() {
        // A message without text ends the call silently, before any color parsing and without
        // calling execute.
        when (message.text) {
            null -> return
            else -> {
                // Int.MIN_VALUE marks a color that is missing or that Color.parseColor rejects,
                // such as null or a malformed string, because every exception is swallowed.
                var backgroundColorInt = Int.MIN_VALUE
                try {
                    backgroundColorInt = Color.parseColor(backgroundColor)
                } catch (ignored: Exception) {
                }

                execute(
                        message.text,
                        message.color,
                        icon?.text,
                        icon?.color ?: Int.MIN_VALUE,
                        button?.text,
                        button?.color ?: Int.MIN_VALUE,
                        backgroundColorInt,
                        permanent,
                        duration,
                        { result: Any? -> injectJavascript(callback, result) }
                )
            }
        }
    }

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(message, callback)
    }

    private inner class ViewProperty {
        var text: String? = null
            private set

        @SerializedName("color")
        var _color: String? = null
            private set

        /**
         * Parses _color on every read and returns Int.MIN_VALUE when it is null or not a color
         * that Color.parseColor accepts.
         */
        val color: Int
            get() {
                var color = Int.MIN_VALUE
                try {
                    color = Color.parseColor(_color)
                } catch (ignored: Exception) {
                }

                return color
            }
    }

    class Response(private val closed: Boolean, private val buttonClicked: Boolean)
}
