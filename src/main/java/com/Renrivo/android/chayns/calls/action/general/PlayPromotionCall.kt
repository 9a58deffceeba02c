package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * This call plays image or video into the container of the promotion view
 *
 * @param id             the identifier of the container
 * @param callback       function to call once playing is started, finished or errors happen
 * @param prepare        if true, the media data is loaded in advance to make the start faster
 * @param loop           specifies if media content should be looped playback
 * @param isVideo        if true, video content will be displayed
 */
class PlayPromotionCall : BaseChaynsCall() {
    private lateinit var id: String
    private var prepare = false
    private var loop = false
    private var isVideo = false
    private var callback: String? = null

    /**
     * Only id is required; prepare, loop and isVideo fall back to false and callback may stay
     * null.
     */
    override fun filterRequiredParameters(): Array<Any> {
        return arrayOf(id)
    }

    override fun call() {
        // Every status report from execute is forwarded to the callback unchanged, so one call can
        // inject several times (start, end, loop end, errors).
        execute(id, prepare, loop, isVideo) { data: Any? ->
            injectJavascript(
                callback,
                data
            )
        }
    }

    /**
     * Codes are explicit rather than ordinals, so reordering entries keeps them stable; errors use
     * -1, all other states are positive.
     */
    enum class PLAY_TYPE(val value: Int) {
        PLAY_ERROR(-1),
        PLAY_START(1),
        PLAY_END(2),
        PLAY_PREBUFFERED(3),
        PLAY_LOOP_END(4),
    }

    enum class ERROR_TYPE(val value: Int) {
        IMAGE_MISSING(1),
        VIDEO_MISSING(2),
        MISSING_MEDIA(3),
        PLAYER_STOPPED_UNEXPECTED(4),
        PREBUFFER_FAILED(5),
        MISSING(6),
        NO_CONTENT(7),
    }

    class PlayPromotionRetValue {
        private var id: String? = null
        private var status: Int? = null
        private var error: PlayPromotionError? = null

        constructor(id: String?, status: Int?) {
            this.id = id
            this.status = status
        }

        /**
         * This constructor always builds a PlayPromotionError, even when url, errorType and
         * errorDescription are all null.
         */
        constructor(id: String?, playStatus: Int?, url: String?, errorType: Int?, errorDescription: String?) {
            this.id = id
            status = playStatus
            error = PlayPromotionError(url, errorType, errorDescription)
        }
    }

    class PlayPromotionError(private val url: String?, private val type: Int?, private var description: String?)
}
