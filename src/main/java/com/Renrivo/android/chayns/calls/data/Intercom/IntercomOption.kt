package com.Renrivo.android.chayns.calls.data.Intercom

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A header button and the page function it calls.
 */
@Parcelize
data class IntercomOption(
    var button: IntercomButton? = null,
    var action: String? = null
) : Parcelable
