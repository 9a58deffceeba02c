/*
 * Pairs an action UUID with an optional byte payload, and compares and hashes the payload by its
 * bytes rather than by array identity, so two instances with equal contents are equal.
 */
package com.renrivo.labs.ride

import java.util.UUID

data class ExternalRideServerAction(val action: UUID, val value: ByteArray? = null) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ExternalRideServerAction
        if (action != other.action) return false
        if (value != null) {
            if (other.value == null) return false
            if (!value.contentEquals(other.value)) return false
        } else if (other.value != null) return false
        return true
    }

    override fun hashCode(): Int {
        var result = action.hashCode()
        result = 31 * result + (value?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // The payload prints in the array's default object form, not as its bytes.
        return "[$action]: $value"
    }
}
