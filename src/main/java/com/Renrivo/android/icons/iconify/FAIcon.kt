package com.Renrivo.android.icons.iconify

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class FAIcon(
        var unicode: Char,
        var styles: ArrayList<Iconify.FAIconStyle>
) {
    /**
     * Not serialized. After deserialization, style starts again from the first entry of styles.
     */
    @Transient
    var name: String? = null

    // Only styles contained in [styles] are accepted, otherwise falls back to the first one or REGULAR
    @Transient
    var style: Iconify.FAIconStyle = styles.firstOrNull() ?: Iconify.FAIconStyle.REGULAR
        set(value) {
            // A value not in styles falls back to the first style, or REGULAR when styles is
            // empty. For example, with styles [REGULAR], any value stores REGULAR.
            field =
                    styles.firstOrNull { it == value } ?: styles.firstOrNull()
                            ?: Iconify.FAIconStyle.REGULAR
        }
}
