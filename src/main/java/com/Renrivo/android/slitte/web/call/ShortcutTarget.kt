/*
 * A Coil target that creates a home-screen shortcut through ShortcutBuilder once the icon load
 * ends. On success it uses the fixed values captured at construction. On error it reads the Ref
 * holders when the callback runs, so later changes to those holders affect only the fallback
 * shortcut.
 */
package com.Renrivo.android.slitte.web.call

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.core.graphics.drawable.toBitmap
import coil.target.Target
import com.Renrivo.android.helpers.ShortcutBuilder
import com.renrivo.javaLogger.Log
import kotlin.jvm.internal.Ref

class ShortcutTarget(
    private val iconUrl: String,
    private val icon: Ref.ObjectRef<Bitmap>,
    private val dIcon: Drawable,
    private val siteId: Ref.ObjectRef<String>,
    private val tappId: Int?,
    private val uri: Ref.ObjectRef<Uri>,
    private val name: Ref.ObjectRef<String>,
    private val fixedSiteId: String,
    private val fixedTappId: Int?,
    private val fixedUri: Uri,
    private val fixedName: String
) : Target {
    override fun onStart(placeholder: Drawable?) {
        super.onStart(placeholder)
    }

    /**
     * The fallback converts dIcon and stores the bitmap in the shared icon holder, so the caller
     * sees it too. Note that tappId, not fixedTappId, is used here.
     */
    override fun onError(error: Drawable?) {
        Log.w(ChaynsUIActionFactory.TAG, "Failed to download icon for Tapp-Shortcut, URL: $iconUrl")
        icon.element = ChaynsUIActionFactory.drawableToBitmap(dIcon)
        ShortcutBuilder.createShortcut(
            siteId.element, tappId, uri.element,
            icon.element, name.element
        )
    }

    /**
     * The icon holder is not updated on success; only the downloaded bitmap goes into the
     * shortcut.
     */
    override fun onSuccess(result: Drawable) {
        ShortcutBuilder.createShortcut(
            fixedSiteId, fixedTappId, fixedUri,
            result.toBitmap(), fixedName
        )
    }
}
