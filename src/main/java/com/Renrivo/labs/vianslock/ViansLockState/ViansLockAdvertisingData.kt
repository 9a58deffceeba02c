package com.renrivo.labs.vianslock.ViansLockState

/** What the lock's advertisement tells: whether its pairing button was pressed ('Y' mode). */
class ViansLockAdvertisingData(val isModePairing: Boolean)
