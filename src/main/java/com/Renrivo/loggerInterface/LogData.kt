package com.renrivo.loggerInterface

/**
 * Key-value data attached to a log entry. Keys keep their insertion order; adding a key again
 * replaces its value. add returns this, so calls can be chained:
 * `LogData().add("id", id).add("type", type)`.
 */
open class LogData {
    private val entries = LinkedHashMap<String, Any?>()

    open fun add(key: String, value: Any?): LogData {
        synchronized(entries) {
            entries[key] = value
        }
        return this
    }

    /**
     * A copy of the values in insertion order.
     */
    fun getValues(): Collection<Any?> {
        synchronized(entries) {
            return ArrayList(entries.values)
        }
    }

    /**
     * The fields written to json, in order.
     */
    open fun toMap(): Map<String, Any?> {
        synchronized(entries) {
            return LinkedHashMap(entries)
        }
    }

    /**
     * @param pretty indent nested values by two spaces per level, one field per line.
     */
    fun toJson(pretty: Boolean): String {
        val builder = StringBuilder()
        writeJson(builder, this, pretty, 0)
        return builder.toString()
    }

    override fun toString(): String = toJson(false)

    private companion object {
        fun writeJson(out: StringBuilder, value: Any?, pretty: Boolean, depth: Int) {
            when (value) {
                null -> out.append("null")
                is LogData -> writeObject(out, value.toMap(), pretty, depth)
                is Map<*, *> -> writeObject(out, value, pretty, depth)
                is Boolean -> out.append(value)
                // NaN and infinity have no json form, so they are written as strings.
                is Double -> if (value.isNaN() || value.isInfinite()) writeString(out, value.toString()) else out.append(value)
                is Float -> if (value.isNaN() || value.isInfinite()) writeString(out, value.toString()) else out.append(value)
                is Number -> out.append(value)
                is Iterable<*> -> writeArray(out, value.toList(), pretty, depth)
                is Array<*> -> writeArray(out, value.toList(), pretty, depth)
                is ByteArray -> writeArray(out, value.toList(), pretty, depth)
                is IntArray -> writeArray(out, value.toList(), pretty, depth)
                is LongArray -> writeArray(out, value.toList(), pretty, depth)
                is ShortArray -> writeArray(out, value.toList(), pretty, depth)
                is DoubleArray -> writeArray(out, value.toList(), pretty, depth)
                is FloatArray -> writeArray(out, value.toList(), pretty, depth)
                is BooleanArray -> writeArray(out, value.toList(), pretty, depth)
                else -> writeString(out, value.toString())
            }
        }

        private fun writeObject(out: StringBuilder, map: Map<*, *>, pretty: Boolean, depth: Int) {
            if (map.isEmpty()) {
                out.append("{}")
                return
            }
            out.append('{')
            var first = true
            for ((key, value) in map) {
                if (!first) out.append(',')
                first = false
                newLine(out, pretty, depth + 1)
                writeString(out, key.toString())
                out.append(if (pretty) ": " else ":")
                writeJson(out, value, pretty, depth + 1)
            }
            newLine(out, pretty, depth)
            out.append('}')
        }

        private fun writeArray(out: StringBuilder, list: List<*>, pretty: Boolean, depth: Int) {
            if (list.isEmpty()) {
                out.append("[]")
                return
            }
            out.append('[')
            list.forEachIndexed { index, value ->
                if (index > 0) out.append(',')
                newLine(out, pretty, depth + 1)
                writeJson(out, value, pretty, depth + 1)
            }
            newLine(out, pretty, depth)
            out.append(']')
        }

        private fun newLine(out: StringBuilder, pretty: Boolean, depth: Int) {
            if (!pretty) return
            out.append('\n')
            repeat(depth) { out.append("  ") }
        }

        private fun writeString(out: StringBuilder, text: String) {
            out.append('"')
            for (c in text) {
                when (c) {
                    '"' -> out.append("\\\"")
                    '\\' -> out.append("\\\\")
                    '\n' -> out.append("\\n")
                    '\r' -> out.append("\\r")
                    '\t' -> out.append("\\t")
                    '\b' -> out.append("\\b")
                    '\u000C' -> out.append("\\f")
                    else -> if (c < ' ') out.append(String.format("\\u%04x", c.code)) else out.append(c)
                }
            }
            out.append('"')
        }
    }
}
