/*
 * Maps compression modes to native codes, which differ from value: AUTO 2, NONE 0, COMPRESS 1.
 */
package com.renrivo.android.epsonprinter.enums

enum class CompressMode(val value: Int) {
    AUTO(0),
    NONE(1),
    COMPRESS(2);
    internal fun parseToNativeMode():Int {
        return when(this) {
            AUTO -> 2
            NONE -> 0
            COMPRESS -> 1
        }
    }
}
