package com.renrivo.labs.vianslock.ViansLockState

import android.bluetooth.le.ScanRecord
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData
import com.renrivo.labs.vianslock.ViansLockCmd.Enum.ViansLockActionType
import com.renrivo.labs.vianslock.ViansLockUtil
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The lock's state as its advertisement and its responses tell it. A response is "OK[,fields]" or
 * "ERR,<vendor code>" and ends with a newline; list fields hold entries split by ';', their parts
 * split by '|'.
 */
class ViansLockData : DeviceData() {

    class CardEntry(val index: Int, val cardNo: String, val name: String, val state: String)
    class HistoryEntry(val ts: Long, val tsStr: String, val entryType: Int, val name: String)
    class FingerprintEntry(val index: Int, val name: String)

    var pairingMode: Boolean? = null
        private set
    var batVal: Int? = null
        private set
    var unlocked: Boolean? = null
        private set
    var fingerprintSupported: Boolean? = null
        private set
    var nfcSupported: Boolean? = null
        private set
    var cardList: List<CardEntry>? = null
        private set
    var historyEntries: List<HistoryEntry>? = null
        private set
    var fingerprintList: List<FingerprintEntry?>? = null
        private set
    var fingerprintLearningStarted: Boolean? = null
        private set
    var learnedFingerprintCount: Int = 0
        private set
    var learnedFingerprintUpdated: Boolean? = null
        private set
    var addedFingerprintIndex: Int? = null
    /** The lowest index not in the last fingerprint list, -1 without a list or a free index. */
    var nextFreeFingerprintIndex: Int = -1
        private set

    // of the last complete response
    var operationSuccessful: Boolean? = null
        private set
    var vendorErrorCode: Int? = null
        private set

    @Transient
    private val responseStream = ByteArrayOutputStream()

    override fun update(readCmd: BleReadCommand): Boolean = false

    override fun updateByScanRecord(scanRecord: ByteArray?, scanRecordObj: ScanRecord?, mac: String?) {
        if (scanRecord != null) {
            ViansLockUtil.parseDeviceInfo(scanRecord)?.let { pairingMode = it.isModePairing }
        }
        super.updateByScanRecord(scanRecord, scanRecordObj, mac)
    }

    /** Adds a chunk; returns the whole response (without its newline) once it is complete. */
    fun updateResponseStream(chunk: ByteArray): ByteArray? {
        responseStream.write(chunk)
        val bytes = responseStream.toByteArray()
        if (bytes.isEmpty() || bytes.last() != '\n'.code.toByte()) {
            return null
        }
        responseStream.reset()
        return bytes.copyOf(bytes.size - 1)
    }

    fun resetResponseProperties() {
        operationSuccessful = null
        vendorErrorCode = null
        learnedFingerprintUpdated = null
        responseStream.reset()
    }

    /**
     * Reads a complete response to the action; false while it is incomplete (null).
     */
    fun updateByDeviceAction(action: DeviceAction, fullResponse: ByteArray?, bundle: DeviceCommandBundle?): Boolean {
        if (fullResponse == null) {
            return false
        }
        val fields = String(fullResponse).split(",", limit = 3)
        if (fields[0] != "OK") {
            operationSuccessful = false
            vendorErrorCode = fields.getOrNull(1)?.trim()?.toIntOrNull()
            return true
        }
        operationSuccessful = true
        vendorErrorCode = null
        val payload = String(fullResponse).substringAfter(",", "")
        when (action.type) {
            ViansLockActionType.UNLOCK -> {
                unlocked = true
                batVal = payload.toIntOrNull()
            }
            ViansLockActionType.ASSEMBLE -> {
                fingerprintSupported = fields.getOrNull(1) == "1"
                nfcSupported = fields.getOrNull(2) == "1"
                pairingMode = false
            }
            ViansLockActionType.GET_CARD_LIST -> cardList = entries(payload).map { CardEntry(it[0].toInt(), it[1], it[2], it[3]) }
            ViansLockActionType.GET_OPEN_LOG -> historyEntries = entries(payload).map {
                val ts = it[0].toLong()
                HistoryEntry(ts, dateFormat().format(Date(ts * 1000)), it[1].toInt(), it[2])
            }
            ViansLockActionType.GET_SAVED_FINGERPRINT_LIST -> {
                val list = entries(payload).map { FingerprintEntry(it[0].toInt(), ViansLockUtil.translateFingerprintNameAndTrim(it[1])) }
                fingerprintList = list
                val used = list.map { it.index }.toSet()
                nextFreeFingerprintIndex = (0..ViansLockUtil.maxFingerprintIndex).firstOrNull { it !in used } ?: -1
            }
            ViansLockActionType.SAVE_FINGERPRINT -> {
                fingerprintLearningStarted = true
                learnedFingerprintCount = payload.toIntOrNull() ?: learnedFingerprintCount
                learnedFingerprintUpdated = true
            }
        }
        return true
    }

    private fun entries(payload: String): List<List<String>> =
        payload.split(";").filter { it.isNotEmpty() }.map { it.split("|") }

    private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
