/*
 * Clears all WebView cookies on a dedicated thread and reports the result to an optional callback,
 * passing false when the removal throws.
 */
package com.Renrivo.android.slitte.thread

import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ValueCallback
import com.renrivo.javaLogger.Log

class RemoveCookiesThread(callback: ValueCallback<Boolean>?) : Thread() {
    private var mCallback: ValueCallback<Boolean>? = null
    override fun run() {
        try {
            // removeAllCookies delivers its callback on the calling thread's Looper, so this
            // thread needs its own Looper and must stay in loop() until the callback quits it,
            // which lets run() return and the thread end.
            Looper.prepare()
            CookieManager.getInstance().removeAllCookies(ValueCallback<Boolean> { value ->
                try {
                    mCallback?.onReceiveValue(value)
                } finally {
                    // Kept in finally so the loop still ends when the caller's callback throws.
                    Looper.myLooper()?.quit()
                }
            })
            Looper.loop()
        } catch (e: Exception) {
            e.printStackTrace()
            val TAG = RemoveCookiesThread::class.java.name
            Log.e(TAG, e, "delete_cookies failed")
            if (null != mCallback) {
                mCallback!!.onReceiveValue(false)
            }
        }
    }

    init {
        mCallback = callback
    }
}
