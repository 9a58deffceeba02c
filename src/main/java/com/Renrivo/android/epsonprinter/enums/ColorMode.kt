/*
 * Maps color modes to native codes; MONO_HIGH_DENSITY's native code is 2, not 1.
 */
package com.renrivo.android.epsonprinter.enums

enum class ColorMode(val value: Int) {
    MONO(0),
    MONO_HIGH_DENSITY(1);

    internal fun parseToNativeMode():Int {
        return when(this) {
            MONO -> 0
            MONO_HIGH_DENSITY -> 2
        }
    }
}
