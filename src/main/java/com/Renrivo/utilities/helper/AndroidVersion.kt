package com.renrivo.utilities.helper

import android.os.Build

/**
 * The code name of the running Android version, e.g. "Tiramisu" on API 33; "API <n>" for levels
 * without one here.
 */
fun getAndroidVersionCode(): String {
    return when (val sdk = Build.VERSION.SDK_INT) {
        21, 22 -> "Lollipop"
        23 -> "Marshmallow"
        24, 25 -> "Nougat"
        26, 27 -> "Oreo"
        28 -> "Pie"
        29 -> "Quince Tart"
        30 -> "Red Velvet Cake"
        31, 32 -> "Snow Cone"
        33 -> "Tiramisu"
        34 -> "Upside Down Cake"
        35 -> "Vanilla Ice Cream"
        36 -> "Baklava"
        else -> "API $sdk"
    }
}
