package com.Renrivo.android.chayns.calls.data

import android.graphics.Point

/** The end of a screen blink: whether it still runs and where the screen was touched. */
class BlinkerTouchResult(val isEnabled: Boolean, val touchPoint: Point?)
