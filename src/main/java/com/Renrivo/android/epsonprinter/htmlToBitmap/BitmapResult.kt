/*
 * Holds a rendered Bitmap and the URLs that failed to load.
 */
package com.renrivo.android.epsonprinter.htmlToBitmap

import android.graphics.Bitmap
import java.net.URL

class BitmapResult(
    val bitmap: Bitmap,
    val resourcesNotLoaded: List<URL> = ArrayList()
)
