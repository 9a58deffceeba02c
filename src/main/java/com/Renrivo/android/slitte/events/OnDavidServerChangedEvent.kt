package com.Renrivo.android.slitte.events

/**
 * Posted after the last used david server was stored; only the event's type carries meaning.
 */
class OnDavidServerChangedEvent
