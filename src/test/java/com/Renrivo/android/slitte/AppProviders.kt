package com.Renrivo.android.slitte

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.firebase.FirebaseApp
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Robolectric 4.18 creates no content providers of the manifest. The app starts its libraries
 * (Firebase) and its startup initializers through them, so tests create them as the system would.
 */
object AppProviders {
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        // the device is online: Robolectric's default network lacks the internet capability
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // each test has a new Application: the libraries' singletons start anew with it
        FirebaseApp.clearInstancesForTest()
        MlKitContext::class.java.getDeclaredField("zzb").apply { isAccessible = true }.set(null, null)
        // Firebase binds its session service as it starts
        AppServices.install()
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers ?: return
        for (info in providers.sortedByDescending { it.initOrder }) {
            val provider = Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider
            provider.attachInfo(app, info)
            info.authority.split(';').forEach { ShadowContentResolver.registerProviderInternal(it, provider) }
        }
    }
}
