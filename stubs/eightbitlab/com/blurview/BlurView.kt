/*
 * Stand-in for the BlurView library 1.6 (eightbitlab.com.blurview, not served by any registry).
 * It keeps the settings it is given and draws its children over a translucent grey veil instead
 * of a blurred copy of the root view.
 */
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

interface BlurAlgorithm

class RenderScriptBlur(context: Context) : BlurAlgorithm

interface BlurViewFacade {
    fun setFrameClearDrawable(drawable: Drawable?): BlurViewFacade

    fun setBlurAlgorithm(algorithm: BlurAlgorithm): BlurViewFacade

    fun setBlurRadius(radius: Float): BlurViewFacade

    fun setBlurAutoUpdate(enabled: Boolean): BlurViewFacade

    fun setHasFixedTransformationMatrix(hasFixedTransformationMatrix: Boolean): BlurViewFacade
}

class BlurView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), BlurViewFacade {

    var blurRoot: ViewGroup? = null
        private set
    var blurRadius: Float = 16f
        private set
    private val overlayColor = Color.argb(0x99, 0x33, 0x33, 0x33)

    init {
        setWillNotDraw(false)
    }

    fun setupWith(rootView: ViewGroup): BlurViewFacade {
        blurRoot = rootView
        return this
    }

    override fun setFrameClearDrawable(drawable: Drawable?): BlurViewFacade = this

    override fun setBlurAlgorithm(algorithm: BlurAlgorithm): BlurViewFacade = this

    override fun setBlurRadius(radius: Float): BlurViewFacade {
        blurRadius = radius
        return this
    }

    override fun setBlurAutoUpdate(enabled: Boolean): BlurViewFacade = this

    override fun setHasFixedTransformationMatrix(hasFixedTransformationMatrix: Boolean): BlurViewFacade = this

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(overlayColor)
        super.onDraw(canvas)
    }
}
