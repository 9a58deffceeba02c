package com.renrivo.labs.vanmoof.VanMoofCmd

import android.os.ParcelUuid

/**
 * A read of one characteristic; useEncryption tells whether the answer must be decrypted.
 */
class VanMoofBleReadCommand(
    serviceUuid: String,
    characteristic: String,
    useEncryption: Boolean
) : VanMoofBleCommand(
    bleActionType = 0,
    serviceUuid = ParcelUuid.fromString(serviceUuid),
    characteristicUuid = ParcelUuid.fromString(characteristic),
    data = null,
    useEncryption = useEncryption
)
