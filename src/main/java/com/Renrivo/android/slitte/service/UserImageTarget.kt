package com.Renrivo.android.slitte.service

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import coil.target.Target
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.data.FileManager
import com.renrivo.javaLogger.Log

/**
 * Stores the downloaded (round) user picture of the green pass where the widgets read it
 * (greenpass_userimage.jpg) and reports whether it was stored. On a failed download the widgets
 * keep the stored picture or show the unknown-user drawable.
 */
class UserImageTarget(
    private val onSuccessCallback: Callback<Boolean>,
    private val context: Context,
    private val onErrorCallback: Callback<Boolean>
) : Target {

    override fun onSuccess(result: Drawable) {
        val path = FileManager.getImagePath(context, FileManager.eImageTypes.greenPassUserImage, "greenpass_userimage.jpg")
        val saved = try {
            FileManager.saveImage(path, result.toBitmap())
        } catch (e: Exception) {
            Log.e("GreenPass", e, "saving the user image failed")
            false
        }
        onSuccessCallback.callback(saved)
    }

    override fun onError(error: Drawable?) {
        Log.w("GreenPass", "user image download failed")
        onErrorCallback.callback(false)
    }
}
