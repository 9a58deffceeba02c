package com.Renrivo.android.slitte

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver

/**
 * Robolectric 4.18 creates no content providers of the manifest. The app starts its libraries
 * (Firebase) and its startup initializers through them, so tests create them as the system would.
 */
object AppProviders {
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers ?: return
        for (info in providers.sortedByDescending { it.initOrder }) {
            val provider = Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider
            try {
                provider.attachInfo(app, info)
            } catch (e: IllegalStateException) {
                // a library started by an earlier test of this JVM (ML Kit) keeps its state and refuses a second start
            }
            info.authority.split(';').forEach { ShadowContentResolver.registerProviderInternal(it, provider) }
        }
    }
}
