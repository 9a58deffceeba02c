package com.Renrivo.android.helpers

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A StateFlow whose emit reaches the collectors every time, also when the value equals the
 * current one (a MutableStateFlow drops such repeats), so e.g. every ping result is reported.
 */
class NoCompareMutableStateFlow<T>(initialValue: T) : StateFlow<T> {

    private val flow = MutableSharedFlow<T>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST).apply {
        tryEmit(initialValue)
    }

    @Volatile
    override var value: T = initialValue
        private set

    override val replayCache: List<T>
        get() = flow.replayCache

    suspend fun emit(value: T) {
        this.value = value
        flow.emit(value)
    }

    override suspend fun collect(collector: FlowCollector<T>): Nothing = flow.collect(collector)
}
