package com.Renrivo.android.slitte.scanner.manager

import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.events.OnSelectTapEvent

/**
 * Selects a tapp of this site outside the Chayns container. The select task turns a TAPPID event
 * there into a window.chayns.selectTapp javascript URL for the page, with [params] appended.
 */
internal fun SlitteActivity.selectTappJavascript(tappId: Int, params: String?) =
    onSelectTabEvent(OnSelectTapEvent(tappId, params, OnSelectTapEvent.TapEventType.TAPPID, false, false, false))
