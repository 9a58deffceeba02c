package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.Context
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.renrivo.javaLogger.Log

/**
 * This class handles the app review workflow
 * @property reviewManager play core review manager
 */
class AppReviewManager private constructor(private val reviewManager: ReviewManager) {

    /**
     * Request Review Dialog
     * @param activity context
     * @param callback receives true once the review flow has finished, false otherwise
     */
    fun requestReviewDialog(activity: Activity, callback: IValueCallback<Boolean>) {
        // Without Play services the callback gets false at once, and the review manager is never
        // touched.
        if (!SlitteApp.isGooglePlayServicesAvailable()) {
            // play services are not available
            callback.callback(false)
            return
        }

        if (SlitteApp.isGooglePlayServicesAvailable()) {
            // Request the review flow
            val request = reviewManager.requestReviewFlow()
            // The listener runs asynchronously. Each path below invokes the callback exactly once,
            // after this method has returned.
            request.addOnCompleteListener { task: Task<ReviewInfo> ->
                // We got the ReviewInfo object
                if (task.isSuccessful) {
                    // result is read only after isSuccessful, so it is never taken from a failed
                    // task.
                    val reviewInfo = task.result
                    val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
                    // The flow's outcome is not inspected, so true means only that the flow ended,
                    // not that a review was given.
                    flow.addOnCompleteListener { task2: Task<Void?>? ->
                        // The flow has finished, continue regardless of its result
                        callback.callback(true)
                    }
                } else {
                    // Could not request review flow
                    Log.w(TAG, "Failed to request review flow with code: " + task.exception)
                    callback.callback(false)
                }
            }
        } else {
            // google play services are not available
            callback.callback(false)
        }
    }


    companion object {

        private const val TAG = "AppReviewManager"

        @Volatile
        private var companionInstance: AppReviewManager? = null

        /**
         * Get Instance
         */
        @JvmStatic
        fun getInstance(context: Context): AppReviewManager {

            // Check if existing instance is available
            if (companionInstance != null) {
                // Fast path without locking. @Volatile makes an instance published under the lock
                // visible here.
                return companionInstance as AppReviewManager
            }
            // Second check under the lock, so concurrent first calls create one instance. Only the
            // first caller's context is used; later contexts are ignored.
            synchronized(this) {

                // Synchronized check if already created
                if (companionInstance == null) {

                    // Create singleton instance
                    companionInstance = AppReviewManager(ReviewManagerFactory.create(context))
                }
            }
            return companionInstance as AppReviewManager
        }
    }
}
