/*
 * Coil target that stores a loaded profile image as userimage.jpg. It records the bitmap's
 * hashCode in preferences and then shows the image in the activity's profileImage view. Only
 * success has an effect, because start and error are ignored.
 */
package com.Renrivo.android.slitte

import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import coil.target.Target
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.utils.Preferences

class ProfileImageTarget(private val activity: SlitteActivity) : Target {
    override fun onStart(placeholder: Drawable?) {

    }

    override fun onSuccess(result: Drawable) {
        // Saving and the preference write run on the calling thread, and only the view update is
        // moved to the UI thread.
        val imagePath = FileManager.getImagePath(activity, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg")
        val bitmap = result.toBitmap()
        FileManager.saveImage(imagePath, bitmap)

        Preferences.setPreference(activity, "PREF_CHAYNS_USER_IMAGE_HASH_CODE", bitmap.hashCode())

        activity.runOnUiThread {
            activity.profileImage.setImageBitmap(bitmap)
        }
    }

    override fun onError(error: Drawable?) {
    }

}
