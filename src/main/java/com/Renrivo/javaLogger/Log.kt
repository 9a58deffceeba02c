package com.renrivo.javaLogger

import com.renrivo.loggerInterface.LogData
import com.renrivo.utilities.logger.LogcatLog
import java.util.concurrent.CopyOnWriteArrayList
import com.renrivo.loggerInterface.LogInstance as LoggerInterface

/**
 * The app's logger. Every entry goes as a [LogInstance.LogBundle] to each registered
 * [LogInstance] whose isLoggable accepts its level. A [LogcatLog] is registered from the start, so
 * logs reach android.util.Log without any setup.
 *
 * Levels are the android.util.Log priorities (2 = verbose ... 7 = assert).
 */
object Log {
    const val VERBOSE = 2
    const val DEBUG = 3
    const val INFO = 4
    const val WARN = 5
    const val ERROR = 6
    const val ASSERT = 7

    private val instances = CopyOnWriteArrayList<LogInstance>(listOf(LogcatLog()))

    /**
     * Forwards to all registered instances, for libraries that take a single logger.
     */
    private val forwarder: LogInstance = object : LogInstance() {
        override fun log(bundle: LogBundle) = dispatch(bundle)
        override fun flush() = Log.flush()
        override fun close() {
            // The registered instances stay open; they belong to Log.
        }
    }

    @JvmStatic
    fun addInstance(instance: LogInstance) {
        instances.addIfAbsent(instance)
    }

    @JvmStatic
    fun removeInstance(instance: LogInstance) {
        instances.remove(instance)
    }

    /**
     * This logger as a single [LoggerInterface], for libraries that log through one.
     */
    @JvmStatic
    fun asLogInstance(): LogInstance = forwarder

    /**
     * Writes out whatever the instances still buffer.
     */
    @JvmStatic
    fun flush() {
        for (instance in instances) {
            instance.flush()
        }
    }

    @JvmStatic
    fun v(tag: String?, message: String?) = dispatch(VERBOSE, tag, null, message, null)

    @JvmStatic
    fun v(tag: String?, throwable: Throwable?) = dispatch(VERBOSE, tag, throwable, null, null)

    @JvmStatic
    fun v(tag: String?, throwable: Throwable?, message: String?) =
        dispatch(VERBOSE, tag, throwable, message, null)

    @JvmStatic
    fun v(tag: String?, message: String?, serializedData: LogData?) =
        dispatch(VERBOSE, tag, null, message, serializedData)

    @JvmStatic
    fun v(tag: String?, throwable: Throwable?, message: String?, serializedData: LogData?) =
        dispatch(VERBOSE, tag, throwable, message, serializedData)

    @JvmStatic
    fun d(tag: String?, message: String?) = dispatch(DEBUG, tag, null, message, null)

    @JvmStatic
    fun d(tag: String?, throwable: Throwable?) = dispatch(DEBUG, tag, throwable, null, null)

    @JvmStatic
    fun d(tag: String?, throwable: Throwable?, message: String?) =
        dispatch(DEBUG, tag, throwable, message, null)

    @JvmStatic
    fun d(tag: String?, message: String?, serializedData: LogData?) =
        dispatch(DEBUG, tag, null, message, serializedData)

    @JvmStatic
    fun d(tag: String?, throwable: Throwable?, message: String?, serializedData: LogData?) =
        dispatch(DEBUG, tag, throwable, message, serializedData)

    @JvmStatic
    fun i(tag: String?, message: String?) = dispatch(INFO, tag, null, message, null)

    @JvmStatic
    fun i(tag: String?, throwable: Throwable?) = dispatch(INFO, tag, throwable, null, null)

    @JvmStatic
    fun i(tag: String?, throwable: Throwable?, message: String?) =
        dispatch(INFO, tag, throwable, message, null)

    @JvmStatic
    fun i(tag: String?, message: String?, serializedData: LogData?) =
        dispatch(INFO, tag, null, message, serializedData)

    @JvmStatic
    fun i(tag: String?, throwable: Throwable?, message: String?, serializedData: LogData?) =
        dispatch(INFO, tag, throwable, message, serializedData)

    @JvmStatic
    fun w(tag: String?, message: String?) = dispatch(WARN, tag, null, message, null)

    @JvmStatic
    fun w(tag: String?, throwable: Throwable?) = dispatch(WARN, tag, throwable, null, null)

    @JvmStatic
    fun w(tag: String?, throwable: Throwable?, message: String?) =
        dispatch(WARN, tag, throwable, message, null)

    @JvmStatic
    fun w(tag: String?, message: String?, serializedData: LogData?) =
        dispatch(WARN, tag, null, message, serializedData)

    @JvmStatic
    fun w(tag: String?, throwable: Throwable?, message: String?, serializedData: LogData?) =
        dispatch(WARN, tag, throwable, message, serializedData)

    @JvmStatic
    fun e(tag: String?, message: String?) = dispatch(ERROR, tag, null, message, null)

    @JvmStatic
    fun e(tag: String?, throwable: Throwable?) = dispatch(ERROR, tag, throwable, null, null)

    @JvmStatic
    fun e(tag: String?, throwable: Throwable?, message: String?) =
        dispatch(ERROR, tag, throwable, message, null)

    @JvmStatic
    fun e(tag: String?, message: String?, serializedData: LogData?) =
        dispatch(ERROR, tag, null, message, serializedData)

    @JvmStatic
    fun e(tag: String?, throwable: Throwable?, message: String?, serializedData: LogData?) =
        dispatch(ERROR, tag, throwable, message, serializedData)

    private fun dispatch(level: Int, tag: String?, throwable: Throwable?, message: String?, data: LogData?) {
        dispatch(LogInstance.LogBundle(level, tag, message, data, throwable))
    }

    private fun dispatch(bundle: LogInstance.LogBundle) {
        for (instance in instances) {
            if (instance.isLoggable(bundle.level)) {
                instance.log(bundle)
            }
        }
    }

    /**
     * One destination of the logs. Subclasses write a bundle in [log]; the level methods build the
     * bundle and skip it when [isLoggable] refuses the level.
     */
    abstract class LogInstance : LoggerInterface {
        abstract fun log(bundle: LogBundle)

        open fun isLoggable(level: Int): Boolean = true

        abstract fun flush()

        abstract fun close()

        override fun v(tag: String?, message: String?) = write(VERBOSE, tag, null, message, null)
        override fun v(tag: String?, throwable: Throwable?) = write(VERBOSE, tag, throwable, null, null)
        override fun v(tag: String?, throwable: Throwable?, message: String?) =
            write(VERBOSE, tag, throwable, message, null)
        override fun v(tag: String?, message: String?, serializedData: LogData?) =
            write(VERBOSE, tag, null, message, serializedData)
        override fun v(tag: String?, throwable: Throwable?, message: String?, serializedData: LogData?) =
            write(VERBOSE, tag, throwable, message, serializedData)

        override fun d(tag: String?, message: String?) = write(DEBUG, tag, null, message, null)
        override fun d(tag: String?, throwable: Throwable?) = write(DEBUG, tag, throwable, null, null)
        override fun d(tag: String?, throwable: Throwable?, message: String?) =
            write(DEBUG, tag, throwable, message, null)
        override fun d(tag: String?, message: String?, serializedData: LogData?) =
            write(DEBUG, tag, null, message, serializedData)
        override fun d(tag: String?, throwable: Throwable?, message: String?, serializedData: LogData?) =
            write(DEBUG, tag, throwable, message, serializedData)

        override fun i(tag: String?, message: String?) = write(INFO, tag, null, message, null)
        override fun i(tag: String?, throwable: Throwable?) = write(INFO, tag, throwable, null, null)
        override fun i(tag: String?, throwable: Throwable?, message: String?) =
            write(INFO, tag, throwable, message, null)
        override fun i(tag: String?, message: String?, serializedData: LogData?) =
            write(INFO, tag, null, message, serializedData)
        override fun i(tag: String?, throwable: Throwable?, message: String?, serializedData: LogData?) =
            write(INFO, tag, throwable, message, serializedData)

        override fun w(tag: String?, message: String?) = write(WARN, tag, null, message, null)
        override fun w(tag: String?, throwable: Throwable?) = write(WARN, tag, throwable, null, null)
        override fun w(tag: String?, throwable: Throwable?, message: String?) =
            write(WARN, tag, throwable, message, null)
        override fun w(tag: String?, message: String?, serializedData: LogData?) =
            write(WARN, tag, null, message, serializedData)
        override fun w(tag: String?, throwable: Throwable?, message: String?, serializedData: LogData?) =
            write(WARN, tag, throwable, message, serializedData)

        override fun e(tag: String?, message: String?) = write(ERROR, tag, null, message, null)
        override fun e(tag: String?, throwable: Throwable?) = write(ERROR, tag, throwable, null, null)
        override fun e(tag: String?, throwable: Throwable?, message: String?) =
            write(ERROR, tag, throwable, message, null)
        override fun e(tag: String?, message: String?, serializedData: LogData?) =
            write(ERROR, tag, null, message, serializedData)
        override fun e(tag: String?, throwable: Throwable?, message: String?, serializedData: LogData?) =
            write(ERROR, tag, throwable, message, serializedData)

        private fun write(level: Int, tag: String?, throwable: Throwable?, message: String?, data: LogData?) {
            if (isLoggable(level)) {
                log(LogBundle(level, tag, message, data, throwable))
            }
        }

        /**
         * One log entry.
         *
         * @param level android.util.Log priority, 2 (verbose) to 7 (assert).
         */
        class LogBundle(
            val level: Int,
            val tag: String?,
            val message: String?,
            val data: LogData?,
            val throwable: Throwable?
        ) {
            /**
             * The data as json, "null" when there is none.
             */
            fun dataAsJson(pretty: Boolean): String = data?.toJson(pretty) ?: "null"
        }
    }
}
