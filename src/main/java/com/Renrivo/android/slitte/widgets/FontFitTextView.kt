package com.Renrivo.android.slitte.widgets

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/**
 * A one-line text view that shrinks its text until it fits its width, never below minTextSizePx
 * and never above the size it was given.
 */
class FontFitTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val maxTextSizePx: Float = textSize
    private val minTextSizePx: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8f, resources.displayMetrics)

    // null while TextView's constructor sets the first text, before this class is initialised
    private var testPaint: Paint? = null

    init {
        maxLines = 1
        testPaint = Paint()
    }

    private fun refitText(text: String, textWidth: Int) {
        val testPaint = testPaint ?: return
        if (textWidth <= 0) return
        val targetWidth = textWidth - paddingLeft - paddingRight
        testPaint.set(paint)
        var high = maxTextSizePx
        var low = minTextSizePx
        // binary search for the largest size whose text still fits
        while (high - low > 0.5f) {
            val size = (high + low) / 2
            testPaint.textSize = size
            if (testPaint.measureText(text) >= targetWidth) high = size else low = size
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, low)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        refitText(text.toString(), parentWidth)
        setMeasuredDimension(parentWidth, measuredHeight)
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        refitText(text.toString(), width)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (w != oldw) refitText(text.toString(), w)
    }
}
