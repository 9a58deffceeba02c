package com.Renrivo.android.utils.thread

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs work off the calling thread. Threads are reused and created on demand, so independent
 * requests (settings, tabs, uploads) run side by side.
 */
object TaskExecutor {

    private val threadCount = AtomicInteger()

    // Daemon threads, so idle workers never keep the process alive.
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "TaskExecutor-${threadCount.incrementAndGet()}").apply { isDaemon = true }
    }

    @JvmStatic
    fun executeAsynchronous(task: Runnable) {
        executor.execute(task)
    }
}
