/*
 * Declares an empty class that holds no state or behaviour.
 */
package com.Renrivo.android.slitte.service

class LocationTrackingServiceOnNewLocationBodyExternalSyntheticBackport0
