package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * API function to show an android in-app-rating dialog to user.
 *
 * #### Important:
 * OnResponse result can have one of the following status codes:
 * * 0 SUCCESS: Successfully shown in-app-rating dialog
 * * 1 ALREADY_RATED_FOR_THIS_VERSION: the user has already been asked to rate for this app version and 'force' parameter has been set to false
 * * 2 INSTALLATION_DATE_REQUIREMENT_NOT_MET: app has not been installed for at least N days (shipped config value)
 * * 3 APP_START_REQUIREMENT_NOT_MET: app has not been started for at least N times (shipped config value)
 * * 4 FETCHING_STORE_URL_FAILED: failed to fetch store url from google play store
 * * 5 REQUESTING_REVIEW_DIALOG_FAILED: failed to show in-app-rating dialog
 * * 6 GOOGLE_PLAY_SERVICES_NOT_AVAILABLE: google play services not available
 *
 * ### Parameters
 * * onResponse: optional callback function with a result object containing success and error information with the following format:
 *   ```
 *   data class RequestResult(
 *       val success: Boolean,
 *       val code: Int
 *   )
 *   ```
 * * force: optional, if set to true, request will be executed regardless of if the user has already been asked or other requirements have not been met (install-date, app-starts (from shipped config values)
 *
 * ### Example JSON
 * ```
 * // call rating dialog with onResponse callback:
 * app.requestRatingDialog(onResponse);
 * ```
 */
class RequestRatingDialogCall : BaseChaynsCall() {

    var callback: String? = null
    var force = false

    /**
     * The codes are explicit rather than ordinals, so reordering entries does not change them.
     * They must stay in line with the numbers listed in the doc comment.
     */
    enum class RequestStatusCodes(
        val code: Int
    ) {
        SUCCESS(0),
        ALREADY_RATED_FOR_THIS_VERSION(1),
        INSTALLATION_DATE_REQUIREMENT_NOT_MET(2),
        APP_START_REQUIREMENT_NOT_MET(3),
        FETCHING_STORE_URL_FAILED(4),
        REQUESTING_REVIEW_DIALOG_FAILED(5),
        GOOGLE_PLAY_SERVICES_NOT_AVAILABLE(6)
    }

    /**
     * This is the result shape documented for onResponse.
     */
    data class RequestResult(val success: Boolean,
                             val code: Int)

    /**
     * Only force is listed as required, and callback may stay null because onResponse is optional.
     */
    override fun filterRequiredParameters(): Array<Any> = arrayOf(force)

    override fun call() {
        /**
         * Whatever value the handler gets is passed on unchanged, and callback may be null here.
         */
        execute(force) { code: Any? ->
            injectJavascript(callback, code)
        }
    }
}
