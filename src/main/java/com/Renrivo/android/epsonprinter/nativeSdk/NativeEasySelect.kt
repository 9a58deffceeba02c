/*
 * Reads an NFC tag through Epson's EasySelect and turns the first printer entry it yields into an
 * EpsonDevice, returning null for a null tag or a tag with no entries.
 */
package com.renrivo.android.epsonprinter.nativeSdk

import android.nfc.Tag
import com.epson.easyselect.EasySelect
import com.renrivo.android.epsonprinter.models.EpsonDevice
import com.renrivo.android.epsonprinter.util.EpsonLog
import com.renrivo.loggerInterface.LogData

internal class NativeEasySelect {
    private val easySelect = EasySelect()

    fun parseNFC(nfcTag: Tag?): EpsonDevice? {
        nfcTag ?: return null
        val easySelectInfoList = easySelect.parseNFC(nfcTag, 500)

        EpsonLog.instance?.v(
            "EpsonLog", "parseNFC", LogData().add("easySelectInfoList", easySelectInfoList)
        )

        if (easySelectInfoList.isNotEmpty()) {
            // Any entries after the first are ignored.
            return EpsonDevice.createFromEasySelectInfo(easySelectInfoList[0])
        }

        return null
    }
}
