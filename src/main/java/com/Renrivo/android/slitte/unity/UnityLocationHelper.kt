/*
 * Holds the request code for location resolution and a forwarding hook whose body does nothing.
 */
package com.Renrivo.android.slitte.unity

import android.content.Context

class UnityLocationHelper {

    companion object {
        fun forwardLocationResolutionResult(context: Context, resultCode: Int) {
        }

        const val LOCATION_RESOLVE_CODE = 10000
    }
}
