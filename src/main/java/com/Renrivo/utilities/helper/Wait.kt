package com.renrivo.utilities.helper

object Wait {
    /**
     * Blocks the thread for ms milliseconds. An interrupt ends the wait early and stays set on
     * the thread.
     */
    @JvmStatic
    fun sleep(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }
}
