/*
 * Maps halftone methods to native codes; each native code equals the enum's value.
 */
package com.renrivo.android.epsonprinter.enums

enum class HalftoneMethod(val value: Int) {
    DITHER(0),
    ERROR_DIFFUSION(1),
    THRESHOLD(2);
    internal fun parseToNativeMode():Int {
        return when(this) {
            DITHER->0
            ERROR_DIFFUSION->1
            THRESHOLD->2
        }
    }
}
