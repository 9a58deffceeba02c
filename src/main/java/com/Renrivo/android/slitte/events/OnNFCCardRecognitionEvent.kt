/*
 * Immutable event pairing an rfid string with a connected flag.
 */
package com.Renrivo.android.slitte.events

data class OnNFCCardRecognitionEvent(val rfid: String, val isConnected:Boolean)
