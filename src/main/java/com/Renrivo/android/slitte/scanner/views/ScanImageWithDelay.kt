package com.Renrivo.android.slitte.scanner.views

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay

// Reports the code, then keeps the scope alive for the scanner timeout before cancelling it.
internal suspend fun CoroutineScope.scanImageWithDelay(preview: CameraPreview, qrCode: String) {
    preview.codeListener?.invoke(qrCode)
    delay(preview.scannerTimeout)
    // Cancelling here ends the whole calling scope, not just this function.
    this.cancel()
}
