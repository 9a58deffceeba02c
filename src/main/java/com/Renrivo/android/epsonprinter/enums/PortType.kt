/*
 * Converts port types between native codes, user-supplied strings and the short prefixes used in
 * target addresses. Native codes match value one to one.
 */
package com.renrivo.android.epsonprinter.enums

import com.renrivo.android.epsonprinter.models.EpsonException
import com.renrivo.loggerInterface.LogData

enum class PortType(val value: Int) {
    ALL(0),
    TCP(1),
    BLUETOOTH(2),
    USB(3);

    internal fun parseToNativeType():Int {
        return when(this) {
            ALL-> 0
            TCP-> 1
            BLUETOOTH-> 2
            USB-> 3
            else -> throw Exception("invalid PortType (numVal: ${value}")
        }
    }
    /**
     * ALL has no short form and throws an INVALID_PARAMETER EpsonException; BLUETOOTH shortens to
     * "BT".
     */
    internal fun toShortFormForTargetAddress():String {
        return when(this) {
            BLUETOOTH-> "BT"
            TCP-> "TCP"
            USB-> "USB"
            else -> throw EpsonException(EpsonExceptionType.INVALID_PARAMETER, "portType $this cannot be parsed to shortFormForTargetAddress", LogData().add("modelStr", this))
        }
    }
    companion object{
        internal fun String.toPortType(): PortType {
            // Input is trimmed and upper-cased before matching, so " bt " and "Bluetooth" both
            // give BLUETOOTH; anything else throws INVALID_PARAMETER.
            return when(this.trim().uppercase()) {
                "ALL"-> ALL
                "TCP"-> TCP
                "BLUETOOTH"-> BLUETOOTH
                "BT"-> BLUETOOTH
                "USB"-> USB
                else -> throw EpsonException(EpsonExceptionType.INVALID_PARAMETER, "unknown port type", LogData().add("modelStr", this))
            }
        }
        /**
         * An unknown native code throws a plain Exception rather than an EpsonException.
         */
        internal fun Int.parseFromNativeType(): PortType {
            return when(this) {
                0 -> ALL
                1 -> TCP
                2 ->BLUETOOTH
                3 -> USB
                else->throw Exception("unknown native port type (value: ${this})")
            }
        }
    }

    val isAllOrBluetooth: Boolean
        get() = this == PortType.ALL || this == PortType.BLUETOOTH

}
