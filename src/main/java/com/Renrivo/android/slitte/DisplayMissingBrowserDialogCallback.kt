package com.Renrivo.android.slitte

import com.Renrivo.android.chayns.calls.data.Callback
import com.google.gson.JsonObject

/**
 * Stateless singleton, so one instance serves every caller needing this callback.
 */
object DisplayMissingBrowserDialogCallback : Callback<JsonObject> {
    // The dialog result is not needed
    override fun callback(it: JsonObject) {
    }
}
