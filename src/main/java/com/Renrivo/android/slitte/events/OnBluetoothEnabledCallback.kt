/*
 * Carries no data; the type of the instance is the entire signal.
 */
package com.Renrivo.android.slitte.events

class OnBluetoothEnabledCallback
