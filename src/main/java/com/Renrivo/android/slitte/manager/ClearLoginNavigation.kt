/*
 * Clears the navigation items held by the shared PageManager instance.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.grpc.PageManager

internal suspend fun LoginManager.clearLoginNavigation() {
    PageManager.instance.clearNavigationItems()
}
