package com.Renrivo.android.slitte.events

import com.Renrivo.android.slitte.Globals

/**
 * Posted by SlitteDataService after it handled a data request of the given type.
 */
class OnUpdateCompleteEvent(val type: Globals.eDataTypes?, val isSuccess: Boolean)
