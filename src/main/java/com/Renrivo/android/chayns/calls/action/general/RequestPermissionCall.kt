package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * API function to request a permission on the app.
 *
 * ### Parameters
 * * cb: Callback function
 * * permission: Number of permission
 * 0: Calendar
 * 1: Camera
 * 2: Contacts
 * 3: Location
 * 4: Phone
 * 5: Sensors
 * 6: SMS
 * 7: Storage
 * 8: Microphone
 * 9: Bluetooth
 *
 *
 * ### Example JSON
 * * Request permission Calendar:
 *
 * ```
 * device.requestPermission("NameSpace.functionName", 0);
 * ```
 *
 * * Request permission Camera:
 *
 * ```
 * device.requestPermission("functionName", 1);
 * ```
 *
 */
class RequestPermissionCall : BaseChaynsCall() {

    private lateinit var callback: String
    /**
     * -1 stands for an unset permission and matches no enum entry.
     */
    private var permission: Int = -1

    /**
     * Each entry's ordinal is the permission number in the doc comment (0..9). Reordering or
     * inserting entries shifts every value.
     */
    enum class PERMISSIONS {
        CALENDAR,
        CAMERA,
        CONTACTS,
        LOCATION,
        PHONE,
        SENSORS,
        SMS,
        STORAGE,
        MICROPHONE,
        BLUETOOTH;

        companion object {
            /**
             * Returns null for any value outside 0..9, including the default -1.
             */
            fun parseFromValue(value: Int): PERMISSIONS? {
                return values().find { it.ordinal == value }
            }
        }
    }

    private data class RequestCamMicPermissionCallResponse(
        val enabled: Boolean
    )

    override fun filterRequiredParameters(): Array<Any> {
        return arrayOf(
            callback,
            permission
        )
    }

    override fun call() {
        // An unknown number ends the call before execute, so the callback is never invoked.
        val permissions = PERMISSIONS.parseFromValue(permission) ?: return

        execute(permissions) { enabled: Boolean ->
            injectJavascript(callback, RequestCamMicPermissionCallResponse(enabled))
        }
    }

}
