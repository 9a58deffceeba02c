/*
 * Maps cut modes to native codes; NONE has no native code and yields null, FEED_AND_CUT gives 1
 * and CUT gives 0.
 */
package com.renrivo.android.epsonprinter.enums

enum class CutPaperMode(val value: Int) {
    NONE(0),
    FEED_AND_CUT(1),
    CUT(2);
    internal fun parseToNativeMode():Int? {
        return when(this) {
            NONE -> null
            FEED_AND_CUT -> 1;
            CUT -> 0
        }
    }
}
