/*
 * Names the SDK's integer error codes so callers can branch on them. parseVendorType scans the
 * entries for a matching code. An unmatched code is logged and mapped to
 * ERR_UNKNOWN_EPOS_EXCEPTION_TYPE, so it never returns null.
 */
package com.renrivo.android.epsonprinter.models

import com.renrivo.android.epsonprinter.util.EpsonLog.Companion.logUnknownEnum

enum class SdkExceptionType(val value: Int) {
    ERR_PARAM(1),
    ERR_CONNECT(2),
    ERR_TIMEOUT(3),
    ERR_MEMORY(4),
    ERR_ILLEGAL(5),
    ERR_PROCESSING(6),
    ERR_IN_USE(8),
    ERR_TYPE_INVALID(9),
    ERR_DISCONNECT(10),
    ERR_ALREADY_OPENED(11),
    ERR_ALREADY_USED(12),
    ERR_BOX_COUNT_OVER(13),
    ERR_BOX_CLIENT_OVER(14),
    ERR_UNSUPPORTED(15),
    ERR_RECOVERY_FAILURE(16),
    ERR_FAILURE(255),
    /**
     * Value 0x100 is 256, so parseVendorType(256) returns this entry directly without logging.
     */
    ERR_UNKNOWN_EPOS_EXCEPTION_TYPE(0x100);

    companion object {
        fun parseVendorType(value: Int): SdkExceptionType {
            // A linear scan of all entries on each call; for example 7 is not listed, so it is
            // logged and mapped to the unknown entry.
            val result = SdkExceptionType.values().find { it.value == value }
            if (result == null) {
                logUnknownEnum("SdkExceptionType", value)
                return ERR_UNKNOWN_EPOS_EXCEPTION_TYPE
            }
            return result
        }
    }
}
