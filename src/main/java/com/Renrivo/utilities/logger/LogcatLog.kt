/*
 * Writes log bundles to Android logcat. Each bundle's message text, its data rendered as JSON and
 * its throwable's stack trace are joined with line breaks into one string. That string is written
 * in one call when it is at most 4000 characters, and otherwise in pieces cut at line breaks and
 * at 4000 characters. Level 7 goes through wtf and every other level through println. Before
 * Android N, tags longer than 23 characters are shortened first. withoutLevelCheck returns a
 * wrapper that forwards to this instance and reports every level as loggable.
 */
package com.renrivo.utilities.logger

import android.os.Build
import com.renrivo.javaLogger.Log
import com.renrivo.javaLogger.getStackTraceString
import kotlin.math.min

class LogcatLog(
    private val pretty: Boolean = true,
    private val defaultTag: String = "App"
) : Log.LogInstance() {
    
    override fun log(bundle: Log.LogInstance.LogBundle) {
        val safeTag = asSafeTag(bundle.tag)
        
        var msg = bundle.message ?: ""
        if (bundle.data != null) msg = msg + '\n' + bundle.dataAsJson(pretty)
        if (bundle.throwable != null) msg = msg + '\n' + bundle.throwable?.getStackTraceString()
        // The string can only be empty when the message is null or empty and there is neither data
        // nor a throwable, because either of those adds at least a line break.
        if (msg.isEmpty()) return
        
        val msgLength = msg.length
        if (msgLength <= 4000) {
            // level 7 (assert) is written via wtf
            if (bundle.level == 7) {
                android.util.Log.wtf(safeTag, msg)
            } else {
                android.util.Log.println(bundle.level, safeTag, msg)
            }
            return
        }
        
        // split long messages at line breaks into parts of at most 4000 characters
        var i = 0
        // For example, 9000 characters with no line break give parts 0–4000, 4000–8000 and
        // 8000–9000. With a line break at 5000, the parts are 0–4000 and 4000–5000, and the next
        // part starts at 5001.
        while (i < msgLength) {
            var newline = msg.indexOf('\n', i)
            newline = if (newline != -1) newline else msgLength
            // Because this is do-while, an empty line between two consecutive line breaks still
            // produces one call with an empty part.
            do {
                val end = min(newline, i + 4000)
                val part = msg.substring(i, end)
                if (bundle.level == 7) {
                    android.util.Log.wtf(safeTag, part)
                } else {
                    android.util.Log.println(bundle.level, safeTag, part)
                }
                i = end
            } while (i < newline)
            // Steps past the line break character so it is not repeated at the start of the next
            // part.
            i++
        }
    }
    
    override fun flush() {}
    override fun close() {}
    
    private fun asSafeTag(tagName: String?): String {
        val tag = tagName ?: defaultTag
        // tags can't be longer than 23 characters, so we need to truncate them
        // they usually grow bigger the deeper the nesting of the classes
        // (e.g. my.app.packagename.ui.customview.CustomView)
        // as Android 7.0 (API 24) and up support long tags, we don't need to truncate them there
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && tag.length > 23) {
            val lastDot = tag.lastIndexOf('.')
            // A tag with no dot, a leading dot or a trailing dot has no usable simple name, so it
            // is simply cut to 23 characters.
            if (lastDot > 0 && lastDot < tag.length - 1) {
                val bundleIdentifier = tag.substring(0, lastDot)
                val packages = bundleIdentifier.split(".")
                val simpleTag = tag.substring(lastDot + 1)
                val newTag = StringBuilder(23)
                for (pack in packages) {
                    // For example, "my.app.packagename.ui.customview.CustomView" (43 characters)
                    // becomes "m.a.p.u.c.CustomView" (20 characters). An empty segment adds only a
                    // dot.
                    if (pack.length > 1) {
                        newTag.append(pack.substring(0, 1)).append(".")
                    } else {
                        newTag.append(pack).append(".")
                    }
                }
                newTag.append(simpleTag)
                
                return when {
                    newTag.length <= 23 -> newTag.toString()
                    else -> newTag.toString().substring(0, 23)
                }
            } else {
                return tag.substring(0, 23)
            }
        } else {
            return tag
        }
    }
    
    fun withoutLevelCheck(): Log.LogInstance {
        return object : Log.LogInstance() {
            /**
             * Logging, flushing and closing all go to the outer instance, so only the level check
             * differs.
             */
            override fun log(bundle: Log.LogInstance.LogBundle) = this@LogcatLog.log(bundle)
            override fun flush() = this@LogcatLog.flush()
            override fun close() = this@LogcatLog.close()
    
            override fun isLoggable(level: Int) = true
        }
    }
}
