/*
 * Turns an NFC discovery intent into an uppercase hex string of the tag ID. One eight-byte ID form
 * is reshaped into seven bytes before getHexString encodes it.
 */
package com.Renrivo.android.nfc

import android.content.Intent
import android.nfc.NfcAdapter

class NFCReader {
  fun getDataFromIntent(intent: Intent): String? {
    if (
        intent.action != NfcAdapter.ACTION_TECH_DISCOVERED &&
            intent.action != NfcAdapter.ACTION_TAG_DISCOVERED &&
            intent.action != NfcAdapter.ACTION_NDEF_DISCOVERED
    ) {
      return null
    }

    var id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID) ?: return null

    // Make sure ID always has size of 7 (reversed, byte 3 is set to 0)
    if (id.size == 8 && id[7] == 0xE0.toByte()) {
      // Example: b0..b6 followed by E0 become b6 b5 b4 00 b2 b1 b0, so b3 and the trailing byte
      // are dropped and the result is 14 hex characters.
      id = byteArrayOf(id[6], id[5], id[4], 0, id[2], id[1], id[0])
    }

    return getHexString(id, id.size)
  }

  companion object {
    private fun getHexString(raw: ByteArray, len: Int): String {
      val HEX_CHAR_TABLE = byteArrayOf(
        '0'.code.toByte(), '1'.code.toByte(), '2'.code.toByte(), '3'.code.toByte(),
        '4'.code.toByte(), '5'.code.toByte(), '6'.code.toByte(), '7'.code.toByte(),
        '8'.code.toByte(), '9'.code.toByte(), 'A'.code.toByte(), 'B'.code.toByte(),
        'C'.code.toByte(), 'D'.code.toByte(), 'E'.code.toByte(), 'F'.code.toByte()
      )
      val hex = ByteArray(2 * len)
      var index = 0
      var pos = 0

      for (b in raw) {
        if (pos >= len) break
        pos++

        val v = b.toInt() and 0xFF
        hex[index++] = HEX_CHAR_TABLE[v ushr 4]
        hex[index++] = HEX_CHAR_TABLE[v and 0xF]
      }

      return String(hex)
    }
  }
}
