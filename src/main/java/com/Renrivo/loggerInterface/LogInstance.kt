package com.renrivo.loggerInterface

/**
 * A logger that libraries receive from the app, so they log without knowing where the logs go.
 *
 * Each level takes the same five forms: message; throwable; throwable and message; message and
 * data; throwable, message and data.
 */
interface LogInstance {
    fun v(tag: String?, message: String?)
    fun v(tag: String?, throwable: Throwable?)
    fun v(tag: String?, throwable: Throwable?, message: String?)
    fun v(tag: String?, message: String?, serializedData: LogData?)
    fun v(tag: String?, throwable: Throwable?, message: String?, serializedData: LogData?)

    fun d(tag: String?, message: String?)
    fun d(tag: String?, throwable: Throwable?)
    fun d(tag: String?, throwable: Throwable?, message: String?)
    fun d(tag: String?, message: String?, serializedData: LogData?)
    fun d(tag: String?, throwable: Throwable?, message: String?, serializedData: LogData?)

    fun i(tag: String?, message: String?)
    fun i(tag: String?, throwable: Throwable?)
    fun i(tag: String?, throwable: Throwable?, message: String?)
    fun i(tag: String?, message: String?, serializedData: LogData?)
    fun i(tag: String?, throwable: Throwable?, message: String?, serializedData: LogData?)

    fun w(tag: String?, message: String?)
    fun w(tag: String?, throwable: Throwable?)
    fun w(tag: String?, throwable: Throwable?, message: String?)
    fun w(tag: String?, message: String?, serializedData: LogData?)
    fun w(tag: String?, throwable: Throwable?, message: String?, serializedData: LogData?)

    fun e(tag: String?, message: String?)
    fun e(tag: String?, throwable: Throwable?)
    fun e(tag: String?, throwable: Throwable?, message: String?)
    fun e(tag: String?, message: String?, serializedData: LogData?)
    fun e(tag: String?, throwable: Throwable?, message: String?, serializedData: LogData?)
}
