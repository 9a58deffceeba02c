/*
 * Extension whose only action is calling animateDavidMenu(true) on the activity.
 */
package com.Renrivo.android.slitte

internal fun SlitteActivity.openDavidMenuAfterSetup() {
    animateDavidMenu(true)
}
