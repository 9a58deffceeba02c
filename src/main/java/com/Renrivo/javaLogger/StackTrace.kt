package com.renrivo.javaLogger

import java.io.PrintWriter
import java.io.StringWriter

/**
 * The stack trace as printStackTrace writes it, causes included.
 */
fun getStackTraceString(throwable: Throwable): String {
    val writer = StringWriter()
    PrintWriter(writer).use { throwable.printStackTrace(it) }
    return writer.toString()
}

/**
 * Same as [getStackTraceString], called on the throwable.
 */
@JvmName("stackTraceStringOf")
fun Throwable.getStackTraceString(): String = getStackTraceString(this)
