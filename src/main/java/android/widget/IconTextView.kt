package android.widget

import android.content.Context
import android.util.AttributeSet
import com.Renrivo.android.icons.iconify.Iconify.FAIconStyle

/**
 * A TextView whose icon tokens are drawn in the font of [style]; Iconify.compute reads the style
 * to pick the typeface.
 */
open class IconTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : TextView(context, attrs, defStyleAttr) {
    var style: FAIconStyle = FAIconStyle.REGULAR
}
