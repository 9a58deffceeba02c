package com.Renrivo.android.slitte.service

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import coil.target.Target
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.data.FileManager
import com.renrivo.javaLogger.Log

/**
 * Stores the downloaded green pass QR code where the widgets read it (greenpass_qrimage.jpg) and
 * reports whether it was stored. A failed or missing download keeps the stored file; the fallback
 * drawable is not stored, so the widgets keep showing "add certificate".
 */
class QrImageTarget(
    private val onSuccessCallback: Callback<Boolean>,
    private val context: Context,
    private val onErrorCallback: Callback<Boolean>
) : Target {

    override fun onSuccess(result: Drawable) {
        val path = FileManager.getImagePath(context, FileManager.eImageTypes.greenPassQrImage, "greenpass_qrimage.jpg")
        val saved = try {
            FileManager.saveImage(path, result.toBitmap())
        } catch (e: Exception) {
            Log.e("GreenPass", e, "saving the QR image failed")
            false
        }
        onSuccessCallback.callback(saved)
    }

    override fun onError(error: Drawable?) {
        Log.w("GreenPass", "QR image download failed")
        onErrorCallback.callback(false)
    }
}
