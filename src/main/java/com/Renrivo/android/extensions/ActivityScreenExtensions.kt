package com.Renrivo.android.extensions

import android.app.Activity

// Property forms of the screen helpers in ActivityExtensions.kt, as the sliding panel reads them.

val Activity.screenWidth: Int
    get() = getScreenWidth()

val Activity.screenHeight: Int
    get() = getScreenHeight()

val Activity.orientationMode: Int
    get() = getOrientationMode()
