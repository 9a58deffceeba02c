/*
 * Reacts to each emitted connection state by forwarding it to the camera preview and sliding panel
 * and swapping the drag icon between the scanner logo and an offline icon. Values are dropped
 * while either view is uninitialized or the app is in the background.
 */
package com.Renrivo.android.slitte

import androidx.core.content.ContextCompat

import com.Renrivo.android.extensions.dpToPx
import com.Renrivo.android.helpers.NetworkUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Collect the connection state and update the scanner ui if the connection is disabled or enabled
 */
class SlitteActivityScannerFlowCollector(private val activity: SlitteActivity) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The scanner views are lateinit and may not be initialized yet
        if (runCatching { activity.cameraPreview }.isFailure || runCatching { activity.slidingUpPanelLayout }.isFailure || !SlitteApp.isAppForeground()) {
            // The value is consumed without effect; a later emission is needed to update the
            // views.
            return
        }
        val cameraPreview = activity.cameraPreview
        cameraPreview.onConnectionChanged(value)
        activity.slidingUpPanelLayout.onConnectionChanged(value)
        if (value) {
            activity.slidingUpPanelLayout.setDragViewIcon(
                R.drawable.qr_scanner_logo,
                0,
                ContextCompat.getColor(
                    activity,
                    R.color.custom_bootom_nav_bar_inactive
                ),
                2.dpToPx()
            )
        } else {
            activity.slidingUpPanelLayout.cancelScaleLogoAnimation()
            activity.slidingUpPanelLayout.setDragViewIcon(
                R.drawable.offline_icon,
                28.dpToPx(),
                null,
                0.dpToPx()
            )
            // Because emit suspends here, the collecting flow delivers its next state only after
            // this five second pause and the IO ping have finished.
            delay(5000)
            withContext(Dispatchers.IO) { NetworkUtils.ping(2) }
        }
    }
}
