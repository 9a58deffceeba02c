package com.Renrivo.android.chayns.calls

/** Marks a factory function as the handler of the call with this action number. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Call(val id: Int)
