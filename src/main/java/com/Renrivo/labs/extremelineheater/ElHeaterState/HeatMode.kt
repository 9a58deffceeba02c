package com.renrivo.labs.extremelineheater.ElHeaterState

/**
 * The heater's mode, from the letter in front of the power value of a heat-level reply:
 * 'H' normal, 'F' anti-freeze, 'A' auto. numVal is what ElHeaterData reports.
 */
enum class HeatMode(val numVal: Int) {
    Normal(0),
    AntiFreeze(1),
    Auto(2)
}
