/*
 * Turns the page's loose string options for camera, quality and encoding into enums with fixed
 * fallbacks, then passes them with the remaining fields to execute.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class CameraRecorderStartCall : BaseChaynsCall() {

    enum class CameraType {
        BACK, FRONT
    }

    enum class VideoQuality {
        LOW, MEDIUM, HIGH
    }

    enum class VideoEncoding {
        H263, MPEG, H264
    }

    private var enabled = false
    private var cameraType: String? = null
    private var videoQuality: String? = null
    private var videoDuration = 0
    private var folderName: String? = null
    private var snapFileName: String? = null
    private var videoEncoding: String? = null

    override fun call() {
        // Only "back", in any case such as "Back", selects BACK; null or any other text, such as
        // "rear", falls back to FRONT.
        val cameraType = cameraType
            ?.takeIf { it.equals("BACK", true) }
            ?.let { CameraType.BACK }
            ?: CameraType.FRONT

        // Ignoring case, "low" gives LOW and "high" gives HIGH; null or anything else, e.g.
        // "ultra", gives MEDIUM.
        val videoQuality = videoQuality
            ?.takeIf { it.equals("LOW", true) }
            ?.let { VideoQuality.LOW }
            ?: videoQuality
                ?.takeIf { it.equals("HIGH", true) }
                ?.let { VideoQuality.HIGH }
            ?: VideoQuality.MEDIUM

        // Same pattern: "h263" and "mpeg" match their enums, and everything else, including null,
        // ends as H264.
        val videoEncoding = videoEncoding
            ?.takeIf { it.equals("H263", true) }
            ?.let { VideoEncoding.H263 }
            ?: videoEncoding
                ?.takeIf { it.equals("MPEG", true) }
                ?.let { VideoEncoding.MPEG }
            ?: VideoEncoding.H264

        execute(
            enabled,
            cameraType,
            videoQuality,
            videoDuration,
            folderName,
            snapFileName,
            videoEncoding
        )
    }
}
