package com.Renrivo.android.slitte.events

/**
 * keyboardHeight is the bottom system window inset in px; 0 means the keyboard is hidden.
 */
data class OnShowKeyboardEvent(val keyboardHeight: Int)
