package android.widget

import android.content.Context
import android.util.AttributeSet
import com.Renrivo.android.icons.iconify.Iconify

/**
 * TextView whose text holds icon tokens ({fa-...}); Iconify.addIcons draws them in the icon font
 * of style.
 */
open class IconTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : TextView(context, attrs, defStyleAttr) {

    var style: Iconify.FAIconStyle = Iconify.FAIconStyle.REGULAR
}
