package com.Renrivo.android.slitte.events

import android.content.Intent

/**
 * Carries an NFC discovery intent that the system delivered to the activity.
 */
class OnNFCReceivedFromSystemIntentEvent(val intent: Intent)
