/*
 * Hands the base execute a function that injects whatever value it receives into the named
 * JavaScript callback. The enums and GetRadioInfoRetValue define integer codes and a value shape
 * for radio stream status and errors; nothing in this class builds them.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * <pre>
 * Gibt die Informationen des Radiostreams an die Callbackfunktion zurück.
 *
 * @param callback Name der Callbackfunktion, welche die Informationen des Radiostreams erhält
 * </pre>
 */
class GetRadioInfoCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call() {
        execute({ value: Any? -> injectJavascript(callback, value) })
    }

    enum class ERROR_TYPE(val value: Int) {
        SOURCE_ERROR(1),
        TIMEOUT_REACHED(2),
        FATAL_ERROR(4),
    }

    /**
     * PLAY_ERROR (-1) is the status the error constructor of GetRadioInfoRetValue sets.
     */
    enum class PLAY_TYPE(val value: Int) {
        PLAY_ERROR(-1),
        PLAY_START(1),
        PLAY_STOP(2),
        PLAY_UPDATE_DATA(3),
        QUEUEING(4),
        PLAYING(5),
        FINISHING(6),
        IDLE(7),
        PLAY_ENDED(8);
    }

    /**
     * Stores the error type and description exactly as given; either may be null.
     */
    class GetRadioInfoError(private val type: Int?, private var description: String?)

    /**
     * The constructor chosen decides which fields stay null: the (streamUrl, status) form leaves
     * data and error null, and only the error form sets error.
     */
    class GetRadioInfoRetValue {
        private var streamUrl: String? = null
        private var data: String? = null
        private var status: Int? = null
        private var error: GetRadioInfoError? = null

        constructor(streamUrl: String?, data: String?, status: Int?) {
            this.streamUrl = streamUrl
            this.status = status
            this.data = data
        }

        constructor(streamUrl: String?, status: Int?) {
            this.streamUrl = streamUrl
            this.status = status
        }

        /**
         * Status is fixed to -1 here, so callers pass an ERROR_TYPE code as errorType rather than
         * a PLAY_TYPE status.
         */
        constructor(streamUrl: String?, errorType: Int?, errorDescription: String?) {
            this.streamUrl = streamUrl
            status = PLAY_TYPE.PLAY_ERROR.value
            error = GetRadioInfoError(errorType, errorDescription)
        }
    }
}
