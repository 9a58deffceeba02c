/*
 * Paints the main content and the optional panel container with the color in the IntRef, and
 * bottomNavigationView only when isChaynsApp is false.
 */
package com.Renrivo.android.slitte

import kotlin.jvm.internal.Ref

internal fun SlitteActivity.applyLocationAnimationColor(fragmentColor: Ref.IntRef) {
    rlMainContent.setBackgroundColor(fragmentColor.element)
    panelContainer?.setBackgroundColor(fragmentColor.element)
    if (!SlitteApp.isChaynsApp) {
        bottomNavigationView.setBackgroundColor(fragmentColor.element)
    }
}
