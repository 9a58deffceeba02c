package com.renrivo.android.epsonprinter.htmlToBitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Base64
import java.net.URL

/**
 * Renders receipt HTML into a bitmap for the printer: the markup Android's Html understands
 * (paragraphs, line breaks, bold, italic, headings, font sizes, images) laid out as text on a
 * white page of maxWidth pixels. No JavaScript runs, so there is nothing to wait for and
 * maxWaitTimeForJSCallMs / callOnJavascript have no effect. Images that cannot be loaded are
 * left out and reported in resourcesNotLoaded.
 */
object HtmlToBitmap {
    private const val TEXT_SIZE_PX = 24f
    private const val MIN_HEIGHT_PX = 1
    private const val IMAGE_TIMEOUT_MS = 10_000

    fun createBitmap(
        context: Context,
        htmlContent: String,
        maxWidth: Int,
        minWidth: Int,
        maxWaitTimeForJSCallMs: Int,
        callOnJavascript: Boolean
    ): BitmapResult {
        val notLoaded = ArrayList<URL>()
        val width = maxOf(maxWidth, minWidth, 1)
        val imageGetter = Html.ImageGetter { source -> loadImage(source, width, notLoaded) }
        val spanned = Html.fromHtml(htmlContent, Html.FROM_HTML_MODE_LEGACY, imageGetter, null)

        val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = TEXT_SIZE_PX
        }
        val layout = StaticLayout.Builder.obtain(spanned, 0, spanned.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(true)
            .build()

        val bitmap = Bitmap.createBitmap(width, maxOf(layout.height, MIN_HEIGHT_PX), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        layout.draw(canvas)
        return BitmapResult(bitmap, notLoaded)
    }

    /**
     * Loads http(s) and base64 data: images, scaled down to the page width.
     */
    private fun loadImage(source: String?, pageWidth: Int, notLoaded: MutableList<URL>): Drawable {
        val empty = ColorDrawable(Color.TRANSPARENT).apply { setBounds(0, 0, 0, 0) }
        if (source.isNullOrEmpty()) return empty
        val image: Bitmap? = try {
            if (source.startsWith("data:")) {
                val bytes = Base64.decode(source.substringAfter(","), Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } else {
                URL(source).openConnection().run {
                    connectTimeout = IMAGE_TIMEOUT_MS
                    readTimeout = IMAGE_TIMEOUT_MS
                    getInputStream().use { BitmapFactory.decodeStream(it) }
                }
            }
        } catch (e: Exception) {
            null
        }
        if (image == null) {
            try {
                notLoaded.add(URL(source))
            } catch (e: Exception) {
                // not a URL (e.g. a broken data: image): nothing to report
            }
            return empty
        }
        val scale = if (image.width > pageWidth) pageWidth.toFloat() / image.width else 1f
        return BitmapDrawable(null, image).apply {
            setBounds(0, 0, (image.width * scale).toInt(), (image.height * scale).toInt())
        }
    }
}
