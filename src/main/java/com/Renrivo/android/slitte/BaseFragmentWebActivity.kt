/*
 * Hosts a web page fragment (urlFragment) and routes back presses, bus events and NFC tags to it.
 * Back goes first to an open web dialog through the event bus, then to the web history, and
 * otherwise closes the activity. The bus listener is registered on both buses in onResume, then
 * removed from the notification bus in onPause and from the main bus in onStop. An OnNFCEvent
 * turns NFC foreground dispatch on or off, and dispatch sends tags back to this activity through
 * onNewIntent. A background task then gives each tag to the recognition service or to the RFID
 * callback, depending on the page's flags.
 */
package com.Renrivo.android.slitte

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.tech.MifareUltralight
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope

import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.helpers.getPendingIntentFlag
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent
import com.Renrivo.android.slitte.events.OnNFCEvent
import com.Renrivo.android.slitte.events.OnNFCReceivedFromSystemIntentEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.NFCManager
import com.Renrivo.android.slitte.service.NFCRecognitionCheckService
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.Renrivo.android.utils.thread.TaskExecutor
import com.squareup.otto.Subscribe
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

/**
 * Registers itself as the activity-result interface in onCreate and gives the base class the
 * page's upload server and the snackbar container.
 */
open class BaseFragmentWebActivity : BaseFragmentActivity(), BaseFragmentActivity.IActivityResult {

    companion object {
        private val TAG = BaseFragmentWebActivity::class.java.name
    }

    /* ////////////////////////////////////////////////////// */
    /* Members                                                */
    /* ////////////////////////////////////////////////////// */

    protected var urlFragment: NewURLFragment? = null

    /** The page that NFC tags go to: the screen's page (the main screen: its shown tapp). */
    open val nfcPage: NewURLFragment?
        get() = urlFragment

    /* ////////////////////////////////////////////////////// */
    /* Dispatchers                                            */
    /* ////////////////////////////////////////////////////// */

    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        // Assumes urlFragment is set whenever no web dialog is shown, because the second branch
        // dereferences it with !!.
        override fun handleOnBackPressed() {
            Log.v(TAG, "onBackPressed")
            if (WebDialogWrapper.getInstance()?.isWebDialogShown == true) {
                EventBus.getInstance().post(OnBackPressedEvent())
            } else if (urlFragment!!.webView != null && urlFragment!!.webView!!.canGoBack()) {
                urlFragment!!.webView!!.goBack()
            } else {
                finish()
            }
        }
    }

    /* ////////////////////////////////////////////////////// */
    /* Overrides                                              */
    /* ////////////////////////////////////////////////////// */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityResultInterface(this)
        // Passing this as lifecycle owner ties the callback to the activity's lifecycle.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    override fun onResume() {
        Log.v(TAG, "onResume")
        super.onResume()
        EventBus.getInstance().register(busEventListener)
        EventBus.getNotificationInstance().register(busEventListener)
    }

    override fun onRestart() {
        super.onRestart()
        // Passes "onFocus" to the page on restart; onStop calls the same method with its default
        // argument.
        urlFragment?.apply {
            refreshableView?.refreshView?.chaynsWebView?.tappVisibilityChanged("onFocus")
        }
    }

    override fun onStop() {
        Log.v(TAG, "onStop")
        urlFragment?.apply {
            refreshableView?.refreshView?.chaynsWebView?.tappVisibilityChanged()
        }
        super.onStop()
        // Any exception from unregistering is printed and swallowed so that onStop still
        // completes.
        try {
            EventBus.getInstance().unregister(busEventListener)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onPause() {
        Log.v(TAG, "onPause")
        super.onPause()
        try {
            EventBus.getNotificationInstance().unregister(busEventListener)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.v(TAG, "onOptionsItemSelected")
        if (item.itemId == android.R.id.home) {
            // Sends the toolbar home button through the dispatcher, so it follows the same dialog,
            // history and finish order as the system back action; super's result is still
            // returned.
            onBackPressedDispatcher.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the three NFC discovery actions are forwarded; any other intent, or one without an
        // action, is ignored here.
        if (intent.action != null && (intent.action == NfcAdapter.ACTION_TECH_DISCOVERED || intent.action == NfcAdapter.ACTION_TAG_DISCOVERED || intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            onNFCReceivedFromService(OnNFCReceivedFromSystemIntentEvent(intent))
        }
    }

    /* ////////////////////////////////////////////////////// */
    /* Methods                                                */
    /* ////////////////////////////////////////////////////// */

    fun pullToRefresh(_on: Boolean) {
        urlFragment?.apply {
            if (refreshableView != null) {
                // Posts the change to the UI thread so it can be called from any thread; _on is
                // passed straight to disablePullToRefresh.
                runOnUiThread { urlFragment!!.refreshableView!!.disablePullToRefresh(_on) }
            }
        }
    }

    /**
     * False when there is no fragment or no refreshable view.
     */
    val isPTREnabled: Boolean
        get() = if (urlFragment?.refreshableView != null) urlFragment!!.refreshableViewEnabled else false

    /* ////////////////////////////////////////////////////// */
    /* Nested Classes / Objects                               */
    /* ////////////////////////////////////////////////////// */

    private val busEventListener = object {
        @Subscribe
        fun onNFCEvent(_event: OnNFCEvent) {
            if (_event.isActivate) {
                enableNFC()
            } else {
                disableNFC()
            }
        }

        /** The page that asked for an upload (FILE_UPLOAD) gets the server's answer, null if it failed. */
        @Subscribe
        fun onFileUploadResult(event: OnFileUploadResultEvent) {
            val webView = urlFragment?.webView?.chaynsWebView ?: return
            // The callback is removed only when firing reports success; a missing response fires
            // it with null.
            if (webView.fireCallback(ChaynsWebViewCallback.FILE_CHOOSER, event.response?.body)) {
                webView.removeCallback(ChaynsWebViewCallback.FILE_CHOOSER)
            }
        }

        /** A card held to the phone or taken away (NFCRecognitionCheckService) goes to the page's recognition callback. */
        @Subscribe
        fun onNFCCardRecognition(event: OnNFCCardRecognitionEvent) {
            // Goes to nfcPage rather than urlFragment and is dropped if the page, web view or
            // chaynsWebView is missing.
            nfcPage?.webView?.chaynsWebView?.fireCallback(ChaynsWebViewCallback.NFC_RECOGNITION, event)
        }
    }

    private fun enableNFC() {
        Log.v(TAG, "enableNFC")
        try {
            // Tag discovery is matched with the default category, tech discovery without it, and
            // techList limits tech matches to MifareUltralight.
            val filter = IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
            filter.addCategory(Intent.CATEGORY_DEFAULT)
            val filters = arrayOf(filter, IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED))
            // The intent targets the running subclass with SINGLE_TOP, so a tag reaches the
            // existing instance through onNewIntent instead of starting a new one.
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                getPendingIntentFlag(0, false)
            )
            val techList = arrayOf(arrayOf(MifareUltralight::class.java.name))
            val mAdapter = NfcAdapter.getDefaultAdapter(this)
            // A device without an NFC adapter gets null here and nothing happens; failures are
            // only logged.
            mAdapter?.enableForegroundDispatch(this, pendingIntent, filters, techList)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "enableNFC", LogData().add("ex_message", e.message))
        }
    }

    private fun disableNFC() {
        Log.v(TAG, "disableNFC")
        val mAdapter = NfcAdapter.getDefaultAdapter(this)
        if (mAdapter != null) {
            try {
                mAdapter.disableForegroundDispatch(this)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private fun onNFCReceivedFromService(_event: OnNFCReceivedFromSystemIntentEvent) {
        Log.v(TAG, "onNFCReceivedFromService")
        // Runs on a TaskExecutor background task. Recognition mode wins: when it is on, the tag
        // starts NFCRecognitionCheckService and the task returns, so the RFID callback is not
        // fired for that tag.
        TaskExecutor.executeAsynchronous {
            val urlFragment = nfcPage
            if (urlFragment != null) {
                if (urlFragment!!.webView != null) {
                    if (urlFragment!!.webView!!.isNFCRecognitionOn) {
                        try {
                            val service = Intent(SlitteApp.getAppContext(), NFCRecognitionCheckService::class.java)
                            // The service receives the full tag intent, plus the page's interval
                            // and vibrate settings.
                            service.putExtra("INTENT_EXTRA_NFC_DATA", _event.intent)
                            service.putExtra("INTENT_EXTRA_INTERVAL", urlFragment!!.webView!!.chaynsWebView!!.nfcRecognitionInterval)
                            service.putExtra("INTENT_EXTRA_VIBRATE", urlFragment!!.webView!!.chaynsWebView!!.nfcRecognitionVibrate)
                            applicationContext.startServiceIntent(service)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                        // Clears the activity's held intent so the tag is not left on it.
                        intent = null
                        return@executeAsynchronous
                    }
                    if (urlFragment!!.webView!!.isNFCRfidCallbackOn) {
                        // A null or empty id skips the callback, but the intent is still cleared
                        // below.
                        val rfidID = NFCManager.getRFID(_event.intent, true)
                        if (rfidID != null && rfidID.isNotEmpty()) {
                            val coroutinesScope = lifecycleScope
                            // launchWhenCreated waits until the lifecycle is at least CREATED
                            // before running the callback on the activity's lifecycle scope.
                            coroutinesScope.launchWhenCreated {
                                NFCManager.onRFIDCallback(rfidID)
                            }
                        }
                    }
                }
                // Only reached when a page exists; with no nfcPage the intent is left untouched.
                intent = null
            }
        }
    }

    override val fileUploadServer: String? get() {
        // Null when there is no web view; otherwise the URL comes from the page's chaynsWebView.
        return if (urlFragment?.webView != null) {
            urlFragment!!.webView!!.chaynsWebView.fileUploadServerUrl
        } else null
    }

    override val snackbarContainer: View? get() {
        // Null if the current layout has no view with this id.
        return findViewById(R.id.vSnackbarContainer)
    }
}
