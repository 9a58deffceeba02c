/*
 * Stub AR checks: every call reports AR as unavailable, and isARSupported hands false to its
 * callback straight away on the calling thread.
 */
package com.Renrivo.android.slitte.ar

import android.app.Activity
import android.content.Context
import android.net.Uri

abstract class ArActivity {
    companion object {
        fun isARSupported(context: Context, callback: (Boolean) -> Unit) = callback.invoke(false)
        fun isARInstalled(activity: Activity) = false
        fun isFileSupported(uri: Uri) = false
    }
}
