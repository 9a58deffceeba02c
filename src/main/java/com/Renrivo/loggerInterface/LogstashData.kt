package com.renrivo.loggerInterface

/**
 * LogData with the fixed fields of a logstash entry, written before the custom data.
 *
 * personId and customText are both properties and chainable setters; the property setters carry
 * other JVM names so the two forms don't clash.
 */
open class LogstashData : LogData() {
    @set:JvmName("assignPersonId")
    var personId: String? = null

    @set:JvmName("assignCustomText")
    var customText: String? = null

    private var customNumber: Int? = null
    private var eventId: Int? = null
    private var identifier: String? = null

    override fun add(key: String, value: Any?): LogstashData {
        super.add(key, value)
        return this
    }

    fun setPersonId(personId: String?): LogstashData {
        this.personId = personId
        return this
    }

    fun setCustomText(customText: String?): LogstashData {
        this.customText = customText
        return this
    }

    fun setCustomNumber(customNumber: Int?): LogstashData {
        this.customNumber = customNumber
        return this
    }

    fun setEventId(eventId: Int?): LogstashData {
        this.eventId = eventId
        return this
    }

    fun setIdentifier(identifier: String?): LogstashData {
        this.identifier = identifier
        return this
    }

    /**
     * Fixed fields that are set, then the custom data.
     */
    override fun toMap(): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        personId?.let { map["personId"] = it }
        customText?.let { map["customText"] = it }
        customNumber?.let { map["customNumber"] = it }
        eventId?.let { map["eventId"] = it }
        identifier?.let { map["identifier"] = it }
        map.putAll(super.toMap())
        return map
    }
}
