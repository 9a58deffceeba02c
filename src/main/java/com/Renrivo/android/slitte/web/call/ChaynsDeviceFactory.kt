package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall
import com.Renrivo.android.slitte.manager.DeviceManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.web.IChaynsWebView
import kotlin.reflect.KFunction

class ChaynsDeviceFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {
    /**
     * Checks the same field names against both device states and app permissions, then answers
     * once and synchronously.
     */
    fun getAccessState(fields: List<String>, callback: (currentAccessStates: GetAccessStateCall.AccessStateResult) -> Unit) {
        val activity = webView.getActivity()

        val currentDeviceStates = DeviceManager.checkDeviceStates(activity, fields)
        val currentAppStates = PermissionManager.getPermissionStates(activity, fields)

        callback.invoke(GetAccessStateCall.AccessStateResult(currentDeviceStates, currentAppStates))
    }

    /**
     * Call id 157 is routed to getAccessState.
     */
    override fun initFactory(): Map<Int, KFunction<*>> {
        return mapOf(
            157 to ::getAccessState
        )
    }
}
