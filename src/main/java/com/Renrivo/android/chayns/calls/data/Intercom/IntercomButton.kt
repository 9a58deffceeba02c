package com.Renrivo.android.chayns.calls.data.Intercom

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * How a header button looks: type is a BUTTON_TYPE ordinal; text is the icon name of an ICON
 * button and the label of a NORMAL one.
 */
@Parcelize
data class IntercomButton(
    var type: Int = BUTTON_TYPE.ICON.ordinal,
    var text: String? = null
) : Parcelable {

    enum class BUTTON_TYPE {
        ICON,
        NORMAL
    }
}
