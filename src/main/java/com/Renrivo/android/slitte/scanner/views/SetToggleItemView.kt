package com.Renrivo.android.slitte.scanner.views

import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setToggleItemView(view: ImageView, iconDrawable: Drawable, preview: CameraPreview) {
    view.background = iconDrawable
    preview.scannerViewBinding.scannerViewOverlay.toggleSwitch.toggleItemContainer.addView(
        view,
        ViewGroup.LayoutParams(preview.toggleButtonWidth, ViewGroup.LayoutParams.MATCH_PARENT)
    )
    // Saved toggles are restored on the IO dispatcher only when an id exists; null or empty skips
    // restoring.
    if (!preview.lastSavedToggleId.isNullOrEmpty()) withContext(Dispatchers.IO) {
        restoreToggleItems(preview)
    }
}

/**
 * Colours the icon of the saved mode as active once its icon exists; view work runs on the main
 * thread.
 */
private suspend fun restoreToggleItems(preview: CameraPreview) = withContext(Dispatchers.Main) {
    preview.setToggleOptionActive(preview.lastSavedToggleId)
}
