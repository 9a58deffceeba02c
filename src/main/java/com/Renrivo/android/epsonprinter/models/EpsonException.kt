/*
 * An exception that carries an EpsonExceptionType and, when the cause is an Epos2Exception, that
 * SDK error status parsed into an SdkExceptionType. Building one writes a warning log at once,
 * with the final type and the SDK details.
 */
package com.renrivo.android.epsonprinter.models

import com.epson.epos2.Epos2Exception
import com.renrivo.android.epsonprinter.enums.EpsonExceptionType
import com.renrivo.android.epsonprinter.util.EpsonLog
import com.renrivo.loggerInterface.LogData

public class EpsonException : Exception {
    public val type: EpsonExceptionType
    public val sdkExceptionType: SdkExceptionType?

    constructor(
        type: EpsonExceptionType,
        logData: LogData? = null,
        cause: Exception? = null
    ) : this(type, type.toString(), logData, cause)

    constructor(
        type: EpsonExceptionType,
        reason: String,
        logData: LogData? = null,
        cause: Exception? = null
    ) : super(reason, cause) {
        //parse sdkExceptionType
        val sdkExceptionType =
            if (cause is Epos2Exception)
                // The SDK type is only parsed when the cause is an Epos2Exception. Any other cause
                // leaves it null.
                SdkExceptionType.parseVendorType(cause.errorStatus)
            else null
        this.sdkExceptionType = sdkExceptionType

        //extract exception type
        this.type =
            if (sdkExceptionType == SdkExceptionType.ERR_CONNECT)
                // An SDK ERR_CONNECT overrides the type the caller passed. For example, a request
                // for any type with such a cause ends up as BLUETOOTH_DEVICE_NOT_FOUND.
                EpsonExceptionType.BLUETOOTH_DEVICE_NOT_FOUND
            else
                type

        //log exception
        EpsonLog.instance?.w(
            "EpsonLog",
            this,
            reason,
            (logData ?: LogData())
                .add("exceptionName", this.type.toString())
                .add("exceptionType", this.type.value)
                .add("sdkExceptionType", sdkExceptionType?.value)
                .add("sdkExceptionName", sdkExceptionType?.toString())
                .add("originException?.message", cause?.message)
        )
    }
}
