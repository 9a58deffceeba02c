package com.Renrivo.android.slitte.events

/**
 * Posted when back is pressed while a web dialog is shown, so the dialog can handle it first.
 */
class OnBackPressedEvent
