/*
 * Starts or stops screen recording with gallery, microphone and upload options. Each progress
 * report is sent to the callback as a Result. Its status is the ordinal of a Status constant, so
 * clients receive plain integers.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.google.gson.JsonObject

class ScreencastCall : BaseChaynsCall() {

    private var callback: String? = null
    private var recording = false
    private var saveInGallery = false
    private var microphoneEnabled = false
    private lateinit var uploadUrl: String
    private var formParameterName: String? = null

    /**
     * recording is a non-null Boolean. Its entry in this array is never null.
     */
    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(
            recording,
            uploadUrl
        )
    }

    override fun call() {
        // The callback lambda comes first here, ahead of the recording settings, so any change to
        // this argument order must match the execute signature.
        execute(
            { response: Any? -> injectJavascript(callback, response) }, recording,
            saveInGallery,
            microphoneEnabled,
            uploadUrl,
            formParameterName
        )
    }

    /**
     * Result has no primary constructor. The initializer of uploadResponse runs before each
     * constructor body, so the third constructor's assignment is kept even though the field is
     * declared below.
     */
    class Result {
        var status: Int
            private set
        var error: String? = null
            private set

        constructor(status: Status) {
            // The status is stored as its ordinal. For example, STARTED_RECORDING becomes 2 and
            // FINISHED becomes 11.
            this.status = status.ordinal
        }

        constructor(status: Status, error: String?) {
            this.status = status.ordinal
            this.error = error
        }

        constructor(status: Status, error: String?, uploadResponse: ArrayList<JsonObject>?) {
            this.status = status.ordinal
            this.error = error
            this.uploadResponse = uploadResponse
        }

        var uploadResponse: ArrayList<JsonObject>? = null
            private set

        /**
         * Reordering or inserting constants changes every ordinal after that point, and with it
         * the integers clients see.
         */
        enum class Status {
            NOT_RECORDING, RECORDER_ALREADY_RUNNING, STARTED_RECORDING, FAILED_START_RECORDING, STOPPED_RECORDING, FAILED_STOPPED_RECORDING, VIDEO_SAVED_IN_GALLERY, FAILED_SAVED_VIDEO_IN_GALLERY, UPLOADED_SUCCESSFULLY, FAILED_UPLOADING, FAILED_GALLERY_ACCESS, FINISHED
        }
    }
}
