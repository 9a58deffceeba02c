/*
 * Waits the given time, then configures the camera preview's code types and opens the sliding
 * scanner panel.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal suspend fun SlitteActivity.openSlidingQRScannerAfterDelay(
    delayBeforeScanner: Ref.IntRef,
    scanCodeType: Ref.ObjectRef<QRScanCall.CodeType>,
    codeFormats: IntArray,
) {
    // Each Ref is read through element when it is used, so a scanCodeType changed during this
    // delay is still applied.
    delay(delayBeforeScanner.element.toLong())
    openScannerWithShortcut = false
    cameraPreview.setCodeTypes(scanCodeType.element, codeFormats)
    slidingUpPanelLayout.openSlidingPanel()
    // The menu is animated with false only when the smart client is visible and the menu is not.
    if (isSmartClientVisible && !isDavidMenuVisible) {
        animateDavidMenu(false)
    }
}
