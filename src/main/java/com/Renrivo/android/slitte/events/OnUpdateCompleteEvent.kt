package com.Renrivo.android.slitte.events

import com.Renrivo.android.slitte.Globals

/**
 * Posted by SlitteDataService when a data request of the given type has finished.
 */
data class OnUpdateCompleteEvent(val type: Globals.eDataTypes, val isSuccess: Boolean)
