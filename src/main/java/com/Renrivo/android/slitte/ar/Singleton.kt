/*
 * Creates one instance lazily with double-checked locking, then drops the creator, so later calls
 * ignore their argument.
 */
package com.Renrivo.android.slitte.ar

open class Singleton<out T: Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun instance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator!!(arg).apply {
            instance = this
            creator = null
        }
    }
}
