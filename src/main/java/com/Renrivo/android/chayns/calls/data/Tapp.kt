package com.Renrivo.android.chayns.calls.data

/** A sub tapp as a page creates or updates it (CREATE_OR_UPDATE_SUBTAPP). */
class Tapp {
    var tappId: Int = 0
    var internalName: String? = null
    var showName: String? = null
    var buttonName: String? = null
    var iconText: String? = null
    var url: String? = null
    var callbackURL: String? = null
    var color: String? = null
    var colorText: String? = null
    var parentTappIDs: ArrayList<Int?>? = null
    var sortID: Int = 0
    var isBoldText: Boolean = false
    var isReplaceParent: Boolean = false
    var isExclusiveView: Boolean = false
    var isHiddenFromMenu: Boolean = false
}
