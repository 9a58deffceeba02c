/*
 * Hands a scanned QR code to the activity's QR code manager and decides whether the sliding
 * scanner closes afterwards. In normal mode the code is received and the panel closes after a
 * short pause. In permanent mode a visible location fragment, web dialog or native dialog behind a
 * collapsed panel lets the manager's callback choose immediate or animated handling.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.helpers.NativeDialog
import com.Renrivo.android.slitte.scanner.views.SlidingUpPanelLayout
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.renrivo.javaLogger.Log

import kotlinx.coroutines.delay

class SlitteActivityQrScanHandler(private val activity: SlitteActivity, private val code: String) {
    suspend operator fun invoke() {
        val cameraPreview = activity.cameraPreview

        if (!cameraPreview.preventCameraStop) { // Normal mode
            Log.i(
                "DetectQrEvent",
                "Normal mode scan."
            )
            activity.qrCodeManager.receiveQrCode(code)
            // The sliding up panel is lateinit and may not be initialized yet
            if (runCatching { activity.slidingUpPanelLayout }.isSuccess) {
                // The 200 ms wait suspends only this coroutine; closing happens after the code has
                // been passed to the manager.
                delay(200)
                activity.closeSlidingQRScanner()
            }
        } else { // Permanent Mode
            // In permanent mode, if the panel is not initialized yet, nothing happens at all and
            // the scanned code is dropped.
            if (runCatching { activity.slidingUpPanelLayout }.isSuccess) {
                // If any chayns dialog (location fragment, webDialog or NativeDialog) is shown behind the collapsed panel,
                // the qr code manager decides between direct and click action. Otherwise the code is scanned directly.
                val showDirectAction: Boolean
                val chaynsLocationFragment = activity.navigationManager.chaynsLocationFragment
                // Check if chaynsLocationFragment shown
                if (chaynsLocationFragment != null && chaynsLocationFragment.isShown) {
                    showDirectAction = true
                } else {
                    // Check if webDialog or NativeDialog shown
                    val webDialogWrapper = WebDialogWrapper.getInstance()
                    showDirectAction = if (webDialogWrapper != null && webDialogWrapper.isWebDialogShown) {
                        true
                    } else {
                        val dialog = NativeDialog.isDialogOpen()
                        dialog
                    }
                }
                // Dialogs only matter while the panel is collapsed; an expanded or otherwise
                // moving panel, or no visible dialog, falls through to a plain scan that also
                // closes the panel.
                if (showDirectAction && activity.slidingUpPanelLayout.currentSlidingState == SlidingUpPanelLayout.SlidingState.COLLAPSED) {
                    // The callback's own code parameter shadows the class field; both branches
                    // call handleChaynsCode with true and differ only in timing.
                    activity.qrCodeManager.receiveQrCode(code) { intent, code, directAction ->
                        if (directAction) {
                            Log.i(
                                "DetectQrEvent",
                                "Permanent Mode direct action."
                            )
                            activity.qrCodeManager.handleChaynsCode(intent, code, true)
                        } else { // Click action
                            // For a click action the handling is passed as the block to
                            // startScaleLogoAnimation, so it runs when that method invokes it
                            // rather than right away.
                            activity.slidingUpPanelLayout.startScaleLogoAnimation {
                                Log.i(
                                    "DetectQrEvent",
                                    "Permanent Mode click."
                                )
                                activity.qrCodeManager.handleChaynsCode(intent, code, true)
                            }
                        }
                        Unit
                    }
                } else {
                    Log.i(
                        "DetectQrEvent",
                        "Permanent Mode direct scan."
                    )
                    activity.qrCodeManager.receiveQrCode(code)
                    delay(200)
                    activity.closeSlidingQRScanner()
                }
            }
        }
    }
}
