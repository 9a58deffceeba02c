package com.Renrivo.android.extensions

import io.grpc.ManagedChannel
import java.util.concurrent.TimeUnit

/**
 * Shuts the channel down, lets running calls finish for up to five seconds and then cancels what
 * is left. Blocks the calling thread, so call it off the main thread.
 */
fun ManagedChannel.shutDownManagedChannel() {
    try {
        shutdown()
        if (!awaitTermination(5, TimeUnit.SECONDS)) {
            shutdownNow()
        }
    } catch (e: InterruptedException) {
        shutdownNow()
        Thread.currentThread().interrupt()
    }
}
