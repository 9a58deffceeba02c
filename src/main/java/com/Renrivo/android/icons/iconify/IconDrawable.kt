package com.Renrivo.android.icons.iconify

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import androidx.core.content.ContextCompat

/**
 * Draws one font icon (its unicode in the icon font of the chosen style) centred in its bounds.
 * Size, color and alpha are set fluently; a disabled state draws it half transparent.
 */
class IconDrawable @JvmOverloads constructor(
    private val context: Context,
    private val icon: FAIcon,
    color: Int = Color.BLACK,
    style: Iconify.FAIconStyle? = null
) : Drawable() {

    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = loadTypeface(style ?: icon.style)
        textAlign = Paint.Align.CENTER
        this.color = color
    }

    private var sizeX = -1
    private var sizeY = -1
    private var alphaValue = 255

    /** Draws a soft shadow below the glyph. */
    var withShadow: Boolean = false
        set(value) {
            field = value
            if (value) paint.setShadowLayer(4f, 0f, 2f, SHADOW_COLOR) else paint.clearShadowLayer()
            invalidateSelf()
        }

    /** Space around the glyph, in dp. */
    var padding: Int = 0
        set(value) {
            field = value
            invalidateSelf()
        }

    private fun loadTypeface(style: Iconify.FAIconStyle): Typeface =
        try {
            Iconify.getTypeface(context, style)
        } catch (e: Exception) {
            // font asset missing: the glyph falls back to the default font
            Typeface.DEFAULT
        }

    /** Size in pixels. */
    fun sizeRes(widthPx: Int, heightPx: Int): IconDrawable {
        sizeX = widthPx
        sizeY = heightPx
        setBounds(0, 0, widthPx, heightPx)
        invalidateSelf()
        return this
    }

    fun sizePx(size: Int): IconDrawable = sizeRes(size, size)

    fun sizeDp(size: Int): IconDrawable = sizePx(Utils.convertDpToPx(context, size.toFloat()))

    /** The size of an action bar icon (24dp). */
    fun actionBarSize(): IconDrawable = sizeDp(ACTION_BAR_ICON_SIZE_DP)

    fun color(color: Int): IconDrawable {
        paint.color = color
        paint.alpha = alphaValue
        invalidateSelf()
        return this
    }

    fun colorRes(colorRes: Int): IconDrawable = color(ContextCompat.getColor(context, colorRes))

    override fun getIntrinsicWidth(): Int = sizeX

    override fun getIntrinsicHeight(): Int = sizeY

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        val paddingPx = Utils.convertDpToPx(context, padding.toFloat())
        val height = bounds.height() - 2 * paddingPx
        if (height <= 0) return
        paint.textSize = height.toFloat()
        val text = icon.unicode.toString()
        val textBounds = Rect()
        paint.getTextBounds(text, 0, 1, textBounds)
        // centre the glyph's own bounds, not the font's line box
        val textBottom = bounds.top + paddingPx + (height - textBounds.height()) / 2f + textBounds.height() - textBounds.bottom
        canvas.drawText(text, bounds.exactCenterX(), textBottom, paint)
    }

    override fun isStateful(): Boolean = true

    override fun onStateChange(state: IntArray): Boolean {
        val oldAlpha = paint.alpha
        paint.alpha = if (Utils.isEnabled(state)) alphaValue else alphaValue / 2
        return oldAlpha != paint.alpha
    }

    override fun setAlpha(alpha: Int) {
        alphaValue = alpha
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        private const val ACTION_BAR_ICON_SIZE_DP = 24
        private const val SHADOW_COLOR = 0x66000000
    }
}
