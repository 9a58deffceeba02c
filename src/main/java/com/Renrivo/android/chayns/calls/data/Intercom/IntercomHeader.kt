package com.Renrivo.android.chayns.calls.data.Intercom

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The header a page sets for a communication view: title and subtitle, an image or icon, the
 * buttons on the right, the border below it and what the back button calls. Null fields are
 * left as they are when a later page updates the header.
 */
@Parcelize
data class IntercomHeader(
    var title: Title? = null,
    var image: Image? = null,
    var options: ArrayList<IntercomOption>? = null,
    var isShowBorder: Boolean? = null,
    var backButtonAction: String? = null
) : Parcelable {

    /** Header title and subtitle; onClickAction is the page function a tap on the title calls. */
    @Parcelize
    data class Title(
        var text: String? = null,
        var subText: String? = null,
        var onClickAction: String? = null
    ) : Parcelable

    /** Header picture: an image URL or an icon name ("fa-..."), shown round or square. */
    @Parcelize
    data class Image(
        var url: String? = null,
        var isImageRound: Boolean = false,
        var isHideImageBorder: Boolean = false,
        var onClickAction: String? = null
    ) : Parcelable
}
