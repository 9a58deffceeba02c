/*
 * Shows one icon-font glyph as the text of a TextView. The icon and style setters refresh the
 * shown character or the typeface only when the value changes. Each constructor therefore runs
 * both refreshes itself, because the initial field values never pass through a setter. XML
 * attributes are then applied, style first and icon second, and an icon name with a prefix may
 * replace the style again.
 */
package android.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import com.Renrivo.android.icons.R
import com.Renrivo.android.icons.iconify.FAIcon
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.icons.iconify.Iconify.FAIconStyle

/**
 * TextView, welche Icons in Textform (Unicode) anzeigt
 */
class IconView : TextView {

    companion object {

        val TAG: String = IconView::class.java.simpleName

        /**
         * Matches names made of fa, one of b, d, l, r, s or t, and whitespace, such as "fas home";
         * setIcon reads these names as carrying their own style.
         */
        const val regexStyleInName = "^fa[bdlrst]\\s"

    }

    //to make lazy delegate work we need to use "by" instead of "="
    private val faIconManager: FAIconManager by lazy { FAIconManager.getInstance(context) }

    private var icon: FAIcon = FAIconManager.fallbackIcon
        private set(value) {
            val lastValue = field
            field = value
            if (lastValue != value) {
                updateUnicode()
            }
        }

    private var style: FAIconStyle = FAIconStyle.REGULAR
        set(value) {
            val lastValue = field
            field = value
            if (lastValue != value) {
                updateTypeFace()
            }
        }

    constructor(context: Context) : super(context) {
        updateUnicode()
        updateTypeFace()
        gravity = Gravity.CENTER
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        updateUnicode()
        updateTypeFace()
        gravity = Gravity.CENTER
        setIconFromAttrs(attrs)

    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        updateUnicode()
        updateTypeFace()
        gravity = Gravity.CENTER
        setIconFromAttrs(attrs)
    }

    @Suppress("unused")
    fun setIcon(iconName: String) {
        // The style comes from the looked-up icon only when the name has a prefix, either a regex
        // match or a "ts-" start; a bare "home" keeps the current style.
        val icon = faIconManager.getIcon(iconName)
        //check if the icon contains style prefix
        if (iconName.contains(regexStyleInName.toRegex()) || iconName.startsWith("ts-")) {
            //the icon contains style prefix, so we set also the icon font style
            style = icon.style
        }
        this.icon = icon
    }

    /**
     * Unlike setIcon, this checks the style against the current icon's styles and returns false
     * without changing anything if it is not listed.
     */
    fun setStyle(style: FAIconStyle): Boolean {
        if (icon.styles.contains(style)) {
            this.style = style
            return true
        }
        return false
    }

    override fun setText(text: CharSequence, type: TextView.BufferType?) {

        // Every text, including the glyph written by updateUnicode, goes through Iconify.compute
        // before TextView stores it.
        super.setText(Iconify.compute(context, text), type)
    }

    private fun setIconFromAttrs(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.IconView)
        try {
            // A missing attribute gives -1, and any index outside 0 to 7 keeps the current style,
            // which the setter then skips as unchanged.
            style = when (typedArray.getInt(R.styleable.IconView_icon_style, -1)) {
                0 -> FAIconStyle.SOLID
                1 -> FAIconStyle.REGULAR
                2 -> FAIconStyle.THIN
                3 -> FAIconStyle.LIGHT
                4 -> FAIconStyle.DUOTONE
                5 -> FAIconStyle.BRANDS
                6 -> FAIconStyle.FONT_TS
                7 -> FAIconStyle.SHARP
                else -> {
                    style
                }
            }

            val iconName = typedArray.getString(R.styleable.IconView_icon_name)
            if(iconName != null) {
                setIcon(iconName)
            }
        } catch (e: Exception) {
            Log.e(TAG, "unexpected error setIconFromAttrs", e)
        } finally {
            typedArray.recycle()
        }
    }

    private fun updateTypeFace() {
        typeface = Iconify.getTypeface(context, style)
    }

    private fun updateUnicode() {
        text = icon.unicode.toString()
    }

}
