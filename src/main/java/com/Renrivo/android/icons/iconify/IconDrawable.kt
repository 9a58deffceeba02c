package com.Renrivo.android.icons.iconify

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.Renrivo.android.icons.iconify.Iconify.FAIconStyle

/**
 * Draws one font icon, centred and scaled to the drawable's bounds less the padding. The glyph's
 * font is the given style, else the icon's own style. The size and colour setters return the
 * drawable, so they can be chained.
 */
class IconDrawable @JvmOverloads constructor(
    private val context: Context,
    private val icon: FAIcon,
    color: Int = Color.BLACK,
    style: FAIconStyle? = null
) : Drawable() {

    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textAlign = Paint.Align.CENTER
        typeface = try {
            Iconify.getTypeface(context, style ?: icon.style)
        } catch (e: Exception) {
            // the font asset is missing
            Typeface.DEFAULT
        }
    }

    private var widthPx = -1
    private var heightPx = -1

    /** Draws a soft shadow below the glyph. */
    var withShadow = false
        set(value) {
            field = value
            invalidateSelf()
        }

    /** Space between the bounds and the glyph, in dp. */
    var padding = 0
        set(value) {
            field = value
            invalidateSelf()
        }

    /** Sets the size in px. */
    fun sizeRes(widthPx: Int, heightPx: Int): IconDrawable {
        this.widthPx = widthPx
        this.heightPx = heightPx
        setBounds(0, 0, widthPx, heightPx)
        invalidateSelf()
        return this
    }

    /** The size of an action bar icon: 24 dp square. */
    fun actionBarSize(): IconDrawable {
        val px = (ACTION_BAR_ICON_DP * context.resources.displayMetrics.density).toInt()
        return sizeRes(px, px)
    }

    fun color(color: Int): IconDrawable {
        paint.color = color
        invalidateSelf()
        return this
    }

    fun colorRes(@ColorRes colorRes: Int): IconDrawable = color(ContextCompat.getColor(context, colorRes))

    override fun getIntrinsicWidth(): Int = widthPx

    override fun getIntrinsicHeight(): Int = heightPx

    override fun draw(canvas: Canvas) {
        val area = bounds
        val paddingPx = padding * context.resources.displayMetrics.density
        val side = minOf(area.width(), area.height()) - 2 * paddingPx
        if (side <= 0f) return
        paint.textSize = side
        if (withShadow) {
            paint.setShadowLayer(side / 12f, 0f, side / 24f, SHADOW_COLOR)
        } else {
            paint.clearShadowLayer()
        }
        // Centre the glyph vertically: the baseline sits half the glyph's height below the middle.
        val metrics = paint.fontMetrics
        val baseline = area.exactCenterY() - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(icon.unicode.toString(), area.exactCenterX(), baseline, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        const val ACTION_BAR_ICON_DP = 24
        const val SHADOW_COLOR = 0x55000000
    }
}
