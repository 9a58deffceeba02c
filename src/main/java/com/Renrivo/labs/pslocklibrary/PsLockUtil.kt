package com.renrivo.labs.pslocklibrary

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil

/**
 * The lock's service. Its UUIDs are not in the sources; these are this build's own (see the
 * README), so real locks are not recognised.
 */
object PsLockUtil {
    @JvmField
    val serviceUuidDevice: ParcelUuid = ParcelUuid.fromString("5a3b0100-7c1e-4f4a-9d2b-1f6e00000000")

    @JvmStatic
    fun registerGsonTypeAdapters() {
        BaseUtil.rebuildPrettyGson()
    }
}
