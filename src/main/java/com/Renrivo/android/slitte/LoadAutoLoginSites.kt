/*
 * Suspending SlitteActivity extension that has LocationAutoLoginHelper load the auto-login site
 * ids.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.qrscanner.LocationAutoLoginHelper

internal suspend fun SlitteActivity.loadAutoLoginSites() {
    LocationAutoLoginHelper.loadAutoLoginSiteIds(this)
}
