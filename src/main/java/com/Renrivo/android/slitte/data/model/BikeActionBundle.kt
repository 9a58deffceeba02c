/*
 * Describes one bike action request and decides whether a cached authorization may serve it and
 * whether two actions target the same bike and user.
 */
package com.Renrivo.android.slitte.data.model

import org.json.JSONObject

class BikeActionBundle(
    val bikeId: String?,
    val tobitUserId: Int?,
    val isMultiSearch: Boolean,
    val authType: Int,
    val requestBody: JSONObject?,
    val qa: Boolean
) {

    /**
     * A null or empty bikeId marks a search across devices.
     */
    val isMultiDeviceSearch: Boolean
        get() = this.bikeId.isNullOrEmpty()

    /**
     * The cache may only be used when a user id is known and one specific bike is named.
     */
    fun useCacheEntryIsAllowed(): Boolean {
        return tobitUserId != null && !isMultiDeviceSearch
    }

    fun hasSameReference(otherAction: BikeActionBundle): Boolean {
        return refersToSameBike(otherAction.bikeId) && refersToSameUser(otherAction.tobitUserId)
    }

    /**
     * Compares ignoring case. A null id on either side never matches, so two actions without a
     * bike are never the same bike.
     */
    fun refersToSameBike(otherBikeId: String?) =
        this.bikeId != null && otherBikeId != null && this.bikeId.equals(
            otherBikeId,
            ignoreCase = true
        )

    /**
     * Two null user ids count as the same user.
     */
    fun refersToSameUser(otherTobitUserId: Int?) = this.tobitUserId == otherTobitUserId
}
