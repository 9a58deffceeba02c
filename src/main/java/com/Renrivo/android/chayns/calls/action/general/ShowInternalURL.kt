package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.google.gson.Gson

/**
 * A call to open a url in a web view
 * You can select the view type individually
 *
 * @property url URL to open
 * @property title Title of the Modal
 * @property exclusiveView Whether the web view is displayed exclusively; default is false.
 * @property type Dialog type
 * @property animation Animation type
 * @property callback Full path to a callback function to return the given arguments as Json.
 * @property openInApp Open page in App Browser
 * @property chayns Passed on to open the dialog in chayns mode
 * @property sendAuth If the current user should be authenticated on external page
 */
class ShowInternalURL : BaseChaynsCall() {

    private lateinit var url: String
    private var title: String? = null
    private var exclusiveView = false
    private val type: Int = TYPE.WEB.ordinal
    private val animation: Int = ANIMATION.STANDARD.ordinal
    private var callback: String? = null
    private var openInApp = false
    private var chayns = false
    private var sendAuth = false

    /**
     * Web view type
     */
    enum class TYPE {
        /**
         * Normal web view
         */
        WEB,

        /**
         * Augmented reality web view
         */
        AR
    }

    /**
     * Animation type
     */
    enum class ANIMATION {
        /**
         * Standard animation
         */
        STANDARD,

        /**
         * From bottom of the screen
         */
        BOTTOM
    }

    private fun parseType(): TYPE? {
        return TYPE.values().firstOrNull { it.ordinal == type }
    }

    private fun parseAnimation(): ANIMATION? {
        return ANIMATION.values().firstOrNull { it.ordinal == animation }
    }

    private data class ShowInternalURLResponse(
        val closeParam: Any?
    )

    internal override fun filterRequiredParameters(): Array<Any> {
        return arrayOf(url)
    }

    override fun call() {
        execute(
            url,
            title,
            exclusiveView,
            parseType(),
            parseAnimation(),
            { callbackResult: String? ->

                val data = try {
                    Gson().fromJson(
                        callbackResult,
                        CloseInternalURLCall.CloseInternalURLCallData::class.java
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                injectJavascript(callback, ShowInternalURLResponse(data?.data))
            },
            openInApp,
            chayns,
            sendAuth
        )
    }
}
