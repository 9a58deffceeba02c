package com.renrivo.javaLogger

import java.text.SimpleDateFormat
import java.util.Date
import java.util.logging.ConsoleHandler
import java.util.logging.Formatter
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * A [Log.LogInstance] which logs to the java-console.
 *
 * All handlers of the parent java logger are removed on creation.
 *
 * @param minLogLevel ignore any logs below this level.
 * @param prettyData whether or not to pretty-print the json of the bundle data when included in the log.
 */
class ConsoleLog(
    private val minLogLevel: Int = 4,
    private val prettyData: Boolean = true
) : Log.LogInstance() {
    private val logger = Logger.getLogger("ConsoleLog")

    /**
     * Removing the parent's handlers stops each record also being printed by the inherited default
     * handler.
     */
    init {
        logger.parent?.handlers?.forEach { handler ->
            logger.parent?.removeHandler(handler)
        }
        val handler = ConsoleHandler()
        handler.formatter = ConsoleLogFormatter()
        // Handler and logger accept ALL, so the only filtering is through isLoggable.
        handler.level = Level.ALL
        logger.level = Level.ALL
        logger.addHandler(handler)
    }

    override fun log(bundle: LogBundle) {
        var tag = bundle.tag ?: "App"
        var message = bundle.message ?: ""
        if (bundle.data != null) {
            message += " - " + bundle.dataAsJson(prettyData)
        }
        bundle.throwable?.let { throwable ->
            message += "\n" + getStackTraceString(throwable)
        }
        // Longer messages are split at newlines, and single lines over 4000 chars are cut into
        // chunks. For example, a 9000-char line is logged as 4000, 4000 and 1000.
        val maxLogSize = 4000
        // An empty message with no data or throwable is dropped.
        if (message.isEmpty()) {
            return
        }
        val length = message.length
        if (length <= maxLogSize) {
            logInner(tag, message, bundle.level)
            return
        }
        var i = 0
        while (i < length) {
            /*
             * Split at new lines; lines longer than the allowed length
             * are split into chunks of the max-length.
             */
            var newline = message.indexOf('\n', i)
            newline = if (newline != -1) newline else length
            do {
                val end: Int = newline.coerceAtMost(i + maxLogSize)
                val subText = message.substring(i, end)
                logInner(tag, subText, bundle.level)
                i = end
            } while (i < newline)
            // Skips the '\n' itself, so it never starts the next chunk.
            i++
        }
    }

    private fun logInner(tag: String, message: String, level: Int) {
        logger.log(toConsoleLogLevel(level), "$tag - $message")
    }

    private fun toConsoleLogLevel(level: Int): Level {
        return when (level) {
            2 -> Level.FINEST // verbose
            3 -> Level.FINE // debug
            4 -> Level.INFO
            5 -> Level.WARNING
            6, 7 -> Level.SEVERE // error, assert
            else -> Level.INFO
        }
    }

    override fun isLoggable(level: Int): Boolean {
        // The default minLogLevel of 4 passes INFO and above.
        return level >= minLogLevel
    }

    /**
     * Removes the level check and always logs all messages.
     */
    fun withoutLevelCheck(): Log.LogInstance {
        // Delegates everything to this logger; only the level check differs.
        return object : Log.LogInstance() {
            override fun log(bundle: LogBundle) {
                this@ConsoleLog.log(bundle)
            }

            override fun isLoggable(level: Int): Boolean = true
            override fun flush() = this@ConsoleLog.flush()
            override fun close() = this@ConsoleLog.close()
        }
    }

    override fun flush() {
        // Irrelevant
    }

    override fun close() {
        // Irrelevant
    }

    private class ConsoleLogFormatter : Formatter() {
        private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS")

        /**
         * The timestamp is taken when formatting with Date(), not from the record.
         */
        override fun format(message: LogRecord): String {
            val dateString = dateFormat.format(Date())
            return "$dateString - ${toJavaLogLevelString(message.level)}: ${message.message}\n"
        }

        private fun toJavaLogLevelString(level: Level): String {
            return when (level) {
                Level.FINEST -> "VERBOSE"
                Level.FINE -> "DEBUG"
                Level.INFO -> "INFO"
                Level.WARNING -> "WARNING"
                Level.SEVERE -> "ERROR"
                else -> ""
            }
        }
    }
}
