package com.Renrivo.android.slitte

import android.content.ComponentName
import android.content.ContentProvider
import android.content.pm.PackageManager
import com.google.firebase.FirebaseApp
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/**
 * Robolectric 4.18 creates no content providers of the manifest. The app starts its libraries
 * (Firebase) and its startup initializers through them, so tests create them as the system would.
 */
object AppProviders {
    /** Libraries that keep their start for the JVM and refuse a second one (each test starts the app anew). */
    private val oncePerJvm = setOf("com.google.mlkit.common.internal.MlKitInitProvider")
    private val started = HashSet<String>()

    fun install() {
        val app = RuntimeEnvironment.getApplication()
        // each test has a new Application: the libraries' singletons start anew with it
        FirebaseApp.clearInstancesForTest()
        MlKitContext::class.java.getDeclaredField("zzb").apply { isAccessible = true }.set(null, null)
        // Firebase binds its session service as it starts
        AppServices.install()
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers ?: return
        // Firebase Sessions binds its lifecycle service, which the manifest does not declare: as on a device, that fails.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, "com.google.firebase.sessions.SessionLifecycleService"))
        for (info in providers.sortedByDescending { it.initOrder }) {
            if (info.name in oncePerJvm && !started.add(info.name)) continue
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
