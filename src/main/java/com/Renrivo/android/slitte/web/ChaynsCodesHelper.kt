package com.Renrivo.android.slitte.web

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.Renrivo.android.chayns.calls.action.base.ChaynsCallReturn
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.google.gson.Gson

/**
 * Helper class for chayns barcode translation scripts.
 */
class ChaynsCodesHelper {

    /**
     * The scripts are formatted with String.format and must contain no other percent sign. Their
     * placeholders fill in order: chayns API URL, language resource URL, codes API URL, and in
     * CHAYNS_CODES_SCRIPT the code as a fourth. Each pending load is kept in a window promise, so
     * repeated calls share one script tag. The promise is cleared once it resolves, so a later
     * call retries after a failed load.
     */
    companion object {

        /**
         * The single URL to the chayns codes web serive
         */
        const val CHAYNS_CODES_RESOLVE_URL = "https://webapi.renrivo.com/ChaynsCodeAdministration/v1.0/Chaynscode/"

        /**
         * The log-tag for the codes helper
         */
        private val TAG: String? = ChaynsCodesHelper::class.java.name

        /**
         * The main looper to execute tasks on the main thread from other threads
         */
        private val mainLooper = Handler(Looper.getMainLooper())


        /**
         * The chayns_api injection javascript function.
         */
        private val CHAYNS_API_INJECTION_FUNCTION = """
        async function prepareChaynsAPI() {
            if (!window.chaynsAPIReady) {
                window.chaynsAPIReady = new Promise(((resolve, reject) => {       
                    var script = document.createElement('script');
                    script.setAttribute('type', 'text/javascript');
                    document.body.appendChild(script);
                    script.onload = async () => {
                        resolve(!!(window.chayns && await window.chayns.ready))
                        window.chaynsAPIReady = null
                    }
                    script.onerror = () => {
                        resolve(false)
                        window.chaynsAPIReady = null
                    }
                    script.src = '%s'
                }))
            }
            return window.chaynsAPIReady
        };
        """.trimIndent()

        /**
         * The chayns codes domain injection javascript function.
         */
        private val CHAYNS_CODES_INJECTION_FUNCTION = """
        async function prepareCodesAPI() {
            if (!window.codesAPIReady) {
                window.codesAPIReady = new Promise(((resolve, reject) => {
                    if (!window.chayns.utils.lang) {
                        var langResScript = document.createElement('script');
                        langResScript.setAttribute('type', 'text/javascript');
                        document.body.appendChild(langResScript);
                        langResScript.src = '%s'
                    }

                    var script = document.createElement('script');
                    script.setAttribute('type', 'text/javascript');
                    document.body.appendChild(script);
                    script.onload = () => {
                        resolve(!!window.qrCodeScannerChaynsCallback)
                        window.codesAPIReady = null
                    }
                    script.onerror = () => {
                        resolve(false)
                        window.codesAPIReady = null
                    }
                    script.src = '%s'
                }))
            }
            return window.codesAPIReady
        };
        """.trimIndent()

        /**
         * The script that injects the chayns api and the codes api once the document is ready.
         */

        private val CHAYNS_CODES_PREPARE_SCRIPT = """
            const injectCodesAPI = (async () => {
                $CHAYNS_API_INJECTION_FUNCTION
            
                $CHAYNS_CODES_INJECTION_FUNCTION
            
                if ((window.chayns && await window.chayns.ready) || await prepareChaynsAPI())
                    prepareCodesAPI();
            });
            
            if (document.readyState === "complete") {
                injectCodesAPI();
            } else {
                window.addEventListener("DOMContentLoaded", injectCodesAPI);
                document.onreadystatechange = function () {
                   if (document.readyState == "complete") {
                       injectCodesAPI();
                   }
               }
            }
        """.trimIndent()

        /**
         * The chayns code script, that tries to inject the callback function and fires it.
         */
        private val CHAYNS_CODES_SCRIPT = """
            (async () => {
                $CHAYNS_API_INJECTION_FUNCTION
            
                $CHAYNS_CODES_INJECTION_FUNCTION
    
                if (!window.chayns || !(await window.chayns.ready)) {
                    if (!(await prepareChaynsAPI()))
                        return 'No chayns environment found. Offline?'
                        
                    window.qrCodeScannerChaynsCallback = null
                }
    
                if (!window.qrCodeScannerChaynsCallback && !(await prepareCodesAPI()))
                    return 'Unable to append codes api. Offline?'
    
                qrCodeScannerChaynsCallback(%s)
            })();
        """.trimIndent()

        /**
         * The live chayns api url
         */
        @JvmStatic
        fun getChaynsAPIURL(context: Context): String {
            return context.resources.getString(R.string.chaynsapi_url_live)
        }

        /**
         * The chayns language resource url
         */
        fun getChaynsLangResUrl(context: Context): String {
            return context.resources.getString(R.string.chaynslangres_url)
        }

        /**
         * The codes web api url depending on the CHAYNS_CODE_LIVE_URL preference.
         */
        fun getChaynsCodesAPIUrl(context: Context): String {
            // The live URL is used unless the preference is explicitly false, and it is read from
            // SlitteApp.appContext rather than the given context.
            return if (Preferences.getPreference(SlitteApp.appContext, "CHAYNS_CODE_LIVE_URL", true))
                context.resources.getString(R.string.qrscanner_callback_url_live)
            else
                context.resources.getString(R.string.qrscanner_callback_url_debug)
        }

        /**
         * Evaluates the domain injection on the webview, so this domain can later
         * receive the codes from the app.
         */
        @JvmStatic
        fun prepareCodesAPI(context: Context, webview: IChaynsWebView) {
            // WebView calls have to run on the main thread, so evaluation is posted there from any
            // caller.
            mainLooper.post {
                // The prepare script may call injectCodesAPI twice, from DOMContentLoaded and from
                // readyState complete. The shared window promises keep the second call from
                // appending scripts again while the first is pending.
                webview.evaluateJavascript(
                    String.format(CHAYNS_CODES_PREPARE_SCRIPT,
                        getChaynsAPIURL(context),
                        getChaynsLangResUrl(context),
                        getChaynsCodesAPIUrl(context))
                ) { }
            }
        }

        /**
         * Wraps the value in a ChaynsCallReturn and forwards it as JSON to the chayns codes callback.
         */
        @JvmStatic
        fun forwardChaynsCode(context: Context, webview: IChaynsWebView, value: Any) {
            // The value is wrapped with a null first argument and serialized to JSON, which
            // becomes a valid JavaScript argument for the callback.
            forwardChaynsCode(context, webview, Gson().toJson(ChaynsCallReturn(null, value)))
        }

        /**
         * Injects the code domain an forwards the code to the global chayns codes callback.
         */
        @JvmStatic
        fun forwardChaynsCode(context: Context, webview: IChaynsWebView, code: String) {
            // The code is inserted unquoted as the callback argument, so it must already be a
            // valid JavaScript expression such as JSON.
            mainLooper.post {
                // If the chayns API had to be loaded first, the script resets
                // qrCodeScannerChaynsCallback so the codes API loads against it. The error strings
                // it returns are dropped by the empty result callback.
                webview.evaluateJavascript(
                    String.format(
                        CHAYNS_CODES_SCRIPT,
                        getChaynsAPIURL(context),
                        getChaynsLangResUrl(context),
                        getChaynsCodesAPIUrl(context),
                        code
                    )
                ) { }
            }
        }
    }
}
