/*
 * Immutable event holding a single activation flag, compared by value.
 */
package com.Renrivo.android.slitte.events

data class OnNFCEvent(val isActivate: Boolean)
