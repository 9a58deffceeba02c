package com.Renrivo.android.slitte

import android.content.ContentProvider
import android.content.pm.PackageManager
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver

/**
 * Robolectric 4.18 creates no content providers of the manifest. The app starts its libraries
 * (Firebase) and its startup initializers through them, so tests create them as the system would.
 */
object AppProviders {
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        // Firebase binds its session service as it starts
        AppServices.install()
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers ?: return
        for (info in providers.sortedByDescending { it.initOrder }) {
            // ML Kit refuses a second start in one process: a later test goes on with the first one
            if (info.name == MlKitInitProvider::class.java.name && runCatching { MlKitContext.getInstance() }.isSuccess) continue
            val provider = Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider
            provider.attachInfo(app, info)
            info.authority.split(';').forEach { ShadowContentResolver.registerProviderInternal(it, provider) }
        }
    }
}
