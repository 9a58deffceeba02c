/*
 * Describes one BLE lock action and decides whether a cached authorization may serve it and
 * whether it targets a given lock and user. The @Transient fields are JVM transient, which Gson
 * skips by default, so they are left out when the bundle is serialized.
 */
package com.Renrivo.android.slitte.data.model

class BleLockActionBundle(
    val lockId: String?,
    val lockName: String?,
    val lockType: Int,
    @Transient val setUnlockKey: Boolean,
    @Transient val requestBody: String?,
    @Transient val qa: Boolean,
    val tobitUserId: Int?
) {

    /**
     * Counts as multi-device only when both lockId and lockName are null or empty.
     */
    val isMultiDeviceSearch: Boolean
        get() = this.lockId.isNullOrEmpty() && this.lockName.isNullOrEmpty()

    fun useCacheEntryIsAllowed(): Boolean {
        return tobitUserId != null && !isMultiDeviceSearch
    }

    /**
     * lockId wins: if this bundle has one, only ids are compared, ignoring case, so "AB" matches
     * "ab". Otherwise names are compared case-sensitively. With neither, the result is false.
     */
    fun refersToSameLock(otherLockId: String?, otherLockName: String?): Boolean {
        return if (this.lockId != null) {
            otherLockId != null && this.lockId.equals(otherLockId, ignoreCase = true)
        } else if (this.lockName != null) {
            otherLockName != null && this.lockName.equals(otherLockName, ignoreCase = false)
        } else {
            false
        }
    }

    /**
     * Two null user ids count as the same user.
     */
    fun refersToSameUser(otherTobitUserId: Int?) = this.tobitUserId == otherTobitUserId
}
