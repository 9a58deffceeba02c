package com.Renrivo.android.slitte.web.call.ride

import com.Renrivo.android.chayns.calls.action.general.RideDeviceActionCall
import com.Renrivo.android.interfaces.BluetoothLocationPermissionCallback
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.models.BluetoothLocationPermissionResultCode
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.labs.ride.ExternalRideManager
import com.renrivo.labs.ride.ExternalRideServerAction
import com.renrivo.labs.ride.ExternalRideServerStatus
import com.renrivo.labs.ride.UUIDs

/**
 * SEND_RIDE_DEVICE_ACTION: forwards unlock, power and drive state to the ride server of the app in
 * the cart (ExternalRideManager). The page gets 0 once every action was written, 3 when the unlock
 * and 4 when power or drive state could not be written, 1 when Bluetooth or location is refused.
 */
class ChaynsRideDeviceFactory(private val webView: IChaynsWebView) {

    internal fun sendRideDeviceAction(address: String, rideDeviceActions: RideDeviceActionCall.RideDeviceActions, callback: (Int) -> Unit) {
        val actions = ArrayList<ExternalRideServerAction>()
        if (rideDeviceActions.unlock == true) actions.add(ExternalRideServerAction(UUIDs.bleRideChrUnlock, byteArrayOf(1)))
        rideDeviceActions.power?.let { actions.add(ExternalRideServerAction(UUIDs.bleRideChrPower, byteArrayOf(if (it) 1 else 0))) }
        rideDeviceActions.driveState?.let { actions.add(ExternalRideServerAction(UUIDs.bleRideChrDrive, byteArrayOf(it.toByte()))) }

        val activity = webView.getActivity()
        PermissionManager.requestBluetoothAndLocationPermissionsWithResult(activity, callback = object : BluetoothLocationPermissionCallback {
            override fun onResponse(resultCode: BluetoothLocationPermissionResultCode) {
                if (resultCode != BluetoothLocationPermissionResultCode.Ok) {
                    callback(1)
                    return
                }
                // the actions are written in order; each written one reports its status
                var written = 0
                var answered = false
                val answer = { code: Int -> if (!answered) { answered = true; callback(code) } }
                ExternalRideManager.get(activity.applicationContext).forwardRideAction(address, actions) { status ->
                    when (status) {
                        ExternalRideServerStatus.UNLOCKED, ExternalRideServerStatus.PWR_ON, ExternalRideServerStatus.PWR_OFF,
                        ExternalRideServerStatus.DRIVE_FORWARD, ExternalRideServerStatus.DRIVE_BACKWARD, ExternalRideServerStatus.DRIVE_NEUTRAL ->
                            if (++written == actions.size) answer(0)
                        ExternalRideServerStatus.ERROR -> answer(if (actions.getOrNull(written)?.action == UUIDs.bleRideChrUnlock) 3 else 4)
                        ExternalRideServerStatus.SERVICE_DENIED -> answer(1)
                        else -> {}
                    }
                }
            }
        })
    }
}
