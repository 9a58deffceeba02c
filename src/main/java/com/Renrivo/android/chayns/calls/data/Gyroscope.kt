/*
 * Holds one gyroscope reading as mutable x, y and z floats.
 */
package com.Renrivo.android.chayns.calls.data

data class Gyroscope(
        var x: Float,
        var y: Float,
        var z: Float
)
