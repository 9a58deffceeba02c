/*
 * Immutable event holding a single Boolean flag, compared by value.
 */
package com.Renrivo.android.slitte.events

data class OnAppBackgroundUpdate(val isBgChange:Boolean)
