/*
 * Lists why a discovery run ended, each with a fixed integer value.
 */
package com.renrivo.android.epsonprinter.enums

enum class DiscoverFinishedReason(val value: Int) {
    Timeout(0),
    DiscoverRestarted(1),
    DiscoveryStopped(2),
}
