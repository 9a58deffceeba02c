/*
 * Print callback that also gets the rendered bitmap and unloaded resource URLs.
 */
package com.renrivo.android.epsonprinter.interfaces

import android.graphics.Bitmap

import java.net.URL

interface PrintHtmlCallback : PrintImageCallback {
	fun onBitmapCreated(bitmap: Bitmap, resourcesNotLoaded: List<URL>): Boolean
}
