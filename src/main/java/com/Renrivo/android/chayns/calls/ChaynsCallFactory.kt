package com.Renrivo.android.chayns.calls

import kotlin.reflect.KFunction

/** A group of native call handlers, keyed by action number. */
interface ChaynsCallFactory {
    fun initFactory(): Map<Int, KFunction<*>>
}
