package com.Renrivo.android.slitte.events

import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall

/**
 * The answer of the reconfirm login dialog: the token on SUCCESS, an empty one on CANCEL.
 */
class OnConfirmLoginEvent(val accessToken: String, val state: TobitLoginCall.STATES)
