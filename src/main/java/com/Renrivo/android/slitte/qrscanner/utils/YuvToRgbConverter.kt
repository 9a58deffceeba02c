package com.Renrivo.android.slitte.qrscanner.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image

/**
 * Converts a YUV_420_888 camera frame into an ARGB bitmap (BT.601 full range), so a frame can be
 * cropped and scaled before scanning. Works on the planes directly, whatever their row and pixel
 * strides. It runs on the CPU, so [context] is not needed and only kept for the callers.
 */
class YuvToRgbConverter(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var pixels = IntArray(0)

    /**
     * Writes [image] into [output], which must be at least as large as the image.
     */
    @Synchronized
    fun yuvToRgb(image: Image, output: Bitmap) {
        require(image.format == ImageFormat.YUV_420_888) { "Unsupported image format ${image.format}" }
        val width = minOf(image.width, output.width)
        val height = minOf(image.height, output.height)
        if (pixels.size < width * height) pixels = IntArray(width * height)

        val (yPlane, uPlane, vPlane) = image.planes
        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        for (row in 0 until height) {
            val yRow = row * yPlane.rowStride
            // The chroma planes are subsampled by two in both directions.
            val uvRow = (row shr 1) * uPlane.rowStride
            val vRow = (row shr 1) * vPlane.rowStride
            for (col in 0 until width) {
                val y = yBuffer.get(yRow + col * yPlane.pixelStride).toInt() and 0xFF
                val u = (uBuffer.get(uvRow + (col shr 1) * uPlane.pixelStride).toInt() and 0xFF) - 128
                val v = (vBuffer.get(vRow + (col shr 1) * vPlane.pixelStride).toInt() and 0xFF) - 128
                val r = (y + 1.402f * v).toInt().coerceIn(0, 255)
                val g = (y - 0.344136f * u - 0.714136f * v).toInt().coerceIn(0, 255)
                val b = (y + 1.772f * u).toInt().coerceIn(0, 255)
                pixels[row * width + col] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height)
    }
}
