package com.renrivo.utilities.helper

/**
 * Base for a companion object that holds one instance, created on first use from an argument
 * (usually a Context). Later arguments are ignored.
 *
 * `companion object : SingletonHolder<Manager, Context>(::Manager)`
 */
open class SingletonHolder<T, A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    /**
     * What the last failed [tryGetInstance] threw.
     */
    @Volatile
    var initError: Throwable? = null
        private set

    fun getInstance(arg: A): T {
        instance?.let { return it }
        synchronized(this) {
            instance?.let { return it }
            val created = creator!!(arg)
            instance = created
            // the creator is no longer needed, so what it captured can be collected
            creator = null
            return created
        }
    }

    /**
     * Like [getInstance], but returns null and keeps the exception in [initError] when creating
     * the instance fails.
     */
    fun tryGetInstance(arg: A): T? {
        return try {
            getInstance(arg)
        } catch (e: Exception) {
            initError = e
            null
        }
    }
}
