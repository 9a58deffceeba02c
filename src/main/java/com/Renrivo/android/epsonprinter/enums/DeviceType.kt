/*
 * Converts device types between their public value and the native discovery code in both
 * directions. The two numberings agree from ALL to SERIAL (0 to 6) and then diverge, so value
 * cannot stand in for a native code.
 */
package com.renrivo.android.epsonprinter.enums

enum class DeviceType(val value: Int) {
    ALL(0),
    PRINTER(1),
    HYBRID_PRINTER(2),
    DISPLAY(3),
    KEYBOARD(4),
    SCANNER(5),
    SERIAL(6),
    POS_KEYBOARD(7),
    MSR(8),
    GFE(9),
    OTHER_PERIPHERAL(10);


    companion object{
        /**
         * Reverse of parseToNativeType; native codes with no entry, such as 7 or 9, throw instead
         * of returning a default.
         */
        internal fun Int.parseFromNativeType(): DeviceType {
            return when(this) {
                0 -> ALL
                1 ->PRINTER
                2 ->HYBRID_PRINTER
                3 ->DISPLAY
                4 ->KEYBOARD
                5 ->SCANNER
                6 ->SERIAL
                8 ->POS_KEYBOARD
                10 ->MSR
                11 ->OTHER_PERIPHERAL
                12 ->GFE
                else -> throw Exception("unknwown native Discovery type (value: ${this})")
            }
        }
    }

    internal fun parseToNativeType(): Int {
        return when(this) {
            ALL-> 0
            PRINTER -> 1
            HYBRID_PRINTER -> 2
            DISPLAY -> 3
            KEYBOARD -> 4
            SCANNER -> 5
            SERIAL -> 6
            // Example: MSR has value 8 but native code 10, and GFE has value 9 but native code 12.
            POS_KEYBOARD -> 8
            MSR -> 10
            GFE -> 12
            OTHER_PERIPHERAL -> 11
            else -> throw Exception("invalid DiscoveryType (numVal: ${value}")
        }
    }
}
