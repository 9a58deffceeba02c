// Stand-in for com.epson.easyselect.EasySelect of the Epson EasySelect library (part of the ePOS2
// SDK download, not served by any registry). The vendor's tag format is not public; this reads
// NDEF text records of the form "printerName;deviceType;macAddress" (deviceType 0 TCP, 1 Bluetooth)
// from the tag's cached NDEF message.
package com.epson.easyselect;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class EasySelect {

    public ArrayList<EasySelectInfo> parseNFC(Tag tag, int timeoutMs) {
        ArrayList<EasySelectInfo> result = new ArrayList<>();
        if (tag == null) {
            return result;
        }
        Ndef ndef = Ndef.get(tag);
        NdefMessage message = ndef == null ? null : ndef.getCachedNdefMessage();
        if (message == null) {
            return result;
        }
        for (NdefRecord record : message.getRecords()) {
            if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                continue;
            }
            byte[] payload = record.getPayload();
            if (payload.length == 0) continue;
            int languageLength = payload[0] & 0x3F;
            String text = new String(payload, 1 + languageLength, payload.length - 1 - languageLength, StandardCharsets.UTF_8);
            String[] parts = text.split(";");
            if (parts.length != 3) continue;
            try {
                result.add(new EasySelectInfo(parts[0], Integer.parseInt(parts[1].trim()), parts[2].trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }
}
