package com.Renrivo.android.slitte

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import com.Renrivo.android.slitte.service.LocationTrackingService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric's bindService hands a null binder unless told which one a service gives. The system
 * creates a bound service and passes on what its onBind returns; this does so for the services the
 * app binds: LocationTrackingService (BaseFragmentActivity.onStart, by its plain intent) and
 * Firebase's session service (bound when Firebase starts, with an intent of its own, so it answers
 * any other bind). AppProviders.install() calls this before the providers start Firebase.
 */
object AppServices {
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        val sessions = Class.forName("com.google.firebase.sessions.SessionLifecycleService").asSubclass(Service::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, sessions), bind(sessions))
        val location = Intent(app, LocationTrackingService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(location, location.component, bind(LocationTrackingService::class.java))
    }

    private fun bind(cls: Class<out Service>): IBinder {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        return Robolectric.buildService(cls, intent).create().get().onBind(intent)!!
    }
}
