/*
 * Serializes a BleCommand into the binary frame sent over BLE: prefix byte 1, the command byte, a
 * flags byte, then optional Wi-Fi and LAN sections. Flag bit 0 marks Wi-Fi and bit 1 marks LAN;
 * the flags byte is written as a placeholder and patched once both sections are known. Strings go
 * out as a length byte plus one byte per char, and addresses as four raw bytes. Any failure is
 * logged and rethrown as InvalidParameterException.
 */
package com.Renrivo.android.slitte.ble

import com.Renrivo.android.chayns.calls.data.BleCommand
import com.renrivo.javaLogger.Log

import java.net.InetAddress
import java.net.UnknownHostException

class BleBinaryEncrypter {

    companion object {
        private const val TAG = "BleBinaryEncrypter"

        fun setBit(bitPos: Int): Byte {
            return (1.shl(bitPos)).toByte()
        }
        fun addStringWithLength(res: ArrayList<Byte>, strToAdd: String?) {
            strToAdd?.let {
                res.add(strToAdd.length.toByte())
                for (i in strToAdd.indices) {
                    res.add(strToAdd[i].code.toByte())
                }
            } ?: res.add(0.toByte())
        }
        @Throws(UnknownHostException::class)
        fun addIp(res: ArrayList<Byte>, ip: String) {
            val ipAddressBytes = ipStringToBytes(ip)
            res.add(ipAddressBytes[0])
            res.add(ipAddressBytes[1])
            res.add(ipAddressBytes[2])
            res.add(ipAddressBytes[3])
        }
        fun addEmptyIp(res: ArrayList<Byte>) {
            res.add(0.toByte())
            res.add(0.toByte())
            res.add(0.toByte())
            res.add(0.toByte())
        }
        @Throws(UnknownHostException::class)
        fun ipStringToBytes(ipString: String): ByteArray {
            val addr = InetAddress.getByName(ipString)
            val ipBytes = ByteArray(4)
            var idx = 0
            for (b in addr.address) {
                if (idx < 4) ipBytes[idx++] = b
            }
            return ipBytes
        }

        //<editor-fold desc="BLE Client Binary Encryption">
        val BLE_CMD_PREFIX_BYTE: Byte = 1

        @Throws(InvalidParameterException::class)
        fun parseBleCommandToBinary(cmd: BleCommand): ByteArray {
            // Filled in while the sections are written and stored at index 2 at the end, because
            // the flags byte comes before the sections it describes.
            var configFields: Byte = 0

            try {
                val res = arrayListOf<Byte>()
                res.add(BLE_CMD_PREFIX_BYTE)
                res.add(cmd.getCommand().toByte())
                res.add(configFields) // replace with configFields in next step
                cmd.wifiConfiguration?.let {
                    // Plain assignment works because configFields is still 0 here.
                    configFields = setBit(0)
                    cmd.wifiConfiguration?.let { wifiConfig ->
                        res.add(wifiConfig.security.toByte())
                        addStringWithLength(res, wifiConfig.ssid)
                        addStringWithLength(res, wifiConfig.key)
                        addStringWithLength(res, wifiConfig.username)
                        addStringWithLength(res, wifiConfig.password)
                    }
                }
                cmd.lanConfiguration?.let {
                    configFields = BleBinaryDecrypter.setBit(configFields, 1)
                    // One byte with bit 0 set for DHCP; with DHCP on, no addresses follow.
                    res.add(
                        if (it.isActiveDhcp()) BleBinaryDecrypter.setBit(
                            0.toByte(), 0
                        ) else 0.toByte()
                    )
                    if (!it.isActiveDhcp()) {
                        // A null address, DNS server or subnet mask adds no bytes, while a null or
                        // empty gateway still takes four zero bytes, so the layout depends on
                        // which fields are set.
                        it.ipAddress?.let {
                            addIp(res, it)
                        }
                        val gateway  = it.defaultGateway
                        if(gateway.isNullOrEmpty()){
                            addEmptyIp(res)
                        } else {
                            addIp(res, gateway)
                        }
                        it.dnsServer?.let {
                            addIp(res, it)
                        }
                        it.subnetMask?.let {
                            addIp(res, it)
                        }
                    }

                }

                res[2] = configFields

                return res.toByteArray()
            } catch (e: Exception) {
                e.printStackTrace()
                Log.w(TAG, e, "failed to encrypt ble command")
                throw InvalidParameterException()
            }
        }

        //</editor-fold>
    }
}
