package com.Renrivo.android.slitte.grpc

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import coil.target.Target
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.utils.Preferences

/**
 * Coil target for the logged-in person's profile image: saves it as the app's user image and
 * shows it in the main screen's menus. An image that arrives after a person change is dropped.
 */
class ImageTarget(private val context: Context, private val personId: String) : Target {
    override fun onSuccess(result: Drawable) {
        if (LoginManager.instance.getCurrentPersonId() != personId) return
        val bitmap = result.toBitmap()
        val imagePath = FileManager.getImagePath(context, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg")
        FileManager.saveImage(imagePath, bitmap)
        Preferences.setPreference(context, "PREF_CHAYNS_USER_IMAGE_HASH_CODE", bitmap.hashCode())
        SlitteActivity.getInstance()?.let { activity ->
            activity.runOnUiThread {
                activity.profileImage.setImageBitmap(bitmap)
                activity.accountsMenu?.updateUserImage()
            }
        }
    }
}
