/*
 * Keeps one process-wide logger in the companion object; calls made through getInstance()?. do
 * nothing until setLogger stores a logger.
 */
package com.renrivo.android.epsonprinter.util

import com.renrivo.loggerInterface.LogData
import com.renrivo.loggerInterface.LogInstance

class EpsonLog {
    companion object {
        const val TAG = "EpsonLog"
        /**
         * Renames the property getter on the JVM so it does not clash with the explicit
         * getInstance() function.
         */
        @get:JvmName("getInstanceValue")
        var instance: LogInstance? = null
            private set

        fun setLogger(logger: LogInstance) {
            instance = logger
        }

        fun getInstance(): LogInstance? {
            return instance
        }

        fun logUnknownEnum(enumType: String, value: Int?) {
            val logData = LogData()
            logData.add("enumType", enumType)
            logData.add("value", value)
            getInstance()?.w(TAG, "unknown enum value", logData)
        }
    }
}
