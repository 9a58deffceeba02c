package com.Renrivo.android.slitte.qrscanner.utils

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageProxy
import com.Renrivo.android.slitte.SlitteActivity
import com.google.mlkit.vision.common.InputImage
import com.renrivo.javaLogger.Log
import kotlin.math.roundToInt

/**
 * The converter is created once, when this file is first used, so the activity instance must
 * already exist then.
 */
private val yuvToRgbConverter = YuvToRgbConverter(SlitteActivity.getInstance() as Context)

/**
 * @param scaleFactor the factor (between 1 and 10) by which the image is scaled in the viewfinder
 * @return the cropped image as [InputImage] to show up in the viewfinder
 **/
@OptIn(ExperimentalGetImage::class)
fun ImageProxy.getScaledImageInput(scaleFactor: Float): InputImage? {
    return try {
        // Yields null when the proxy holds no image, and also on any conversion failure, which is
        // logged.
        val imagePlane = image ?: return null

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        yuvToRgbConverter.yuvToRgb(imagePlane, bitmap)
        InputImage.fromBitmap(bitmap.scale(scaleFactor), imageInfo.rotationDegrees)
    } catch (e: Exception) {
        Log.w("Image.getScaledImage", e.toString())
        null
    }
}

/**
 * @param scaleFactor the factor (between 1 and 10) by which the image is scaled in the viewfinder
 * @return the cropped image as [Bitmap] to show up in the viewfinder
 **/
fun Bitmap.scale(scaleFactor: Float): Bitmap {
    if (scaleFactor == 1f) {
        return this
    }

    // Factors outside 0 to 10 fall back to 2.
    val scaleFactor = if (scaleFactor < 0f || scaleFactor > 10f) 2f else scaleFactor
    density = Bitmap.DENSITY_NONE

    val originalWidth = width.toFloat()
    val originalHeight = height.toFloat()

    // Calculate new cropping rect
    val newWidth = originalWidth / scaleFactor
    val newHeight = originalHeight / scaleFactor

    var xOffset = originalWidth / 2f - newWidth / 2f
    var yOffset = originalHeight / 2f - newHeight / 2f
    if (xOffset < 0f) {
        xOffset = 0f
    }
    if (yOffset < 0f) {
        yOffset = 0f
    }

    while (xOffset + newWidth > originalWidth) {
        xOffset -= 2f
    }
    while (yOffset + newHeight > originalHeight) {
        yOffset -= 2f
    }

    val croppedBitmap = Bitmap.createBitmap(
        this,
        xOffset.roundToInt(),
        yOffset.roundToInt(),
        newWidth.roundToInt(),
        newHeight.roundToInt()
    )
    // The crop is stretched back to the original size without filtering, so callers always get the
    // input dimensions.
    return Bitmap.createScaledBitmap(
        croppedBitmap,
        originalWidth.toInt(),
        originalHeight.toInt(),
        false
    )
}
