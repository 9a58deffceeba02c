package com.Renrivo.android.helpers

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Icon
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.children

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.databinding.NativeDialogBinding
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

import kotlin.math.roundToInt

/**
 * A bottom sheet dialog whose views are filled in by its nested Builder. The companion object
 * tracks one visible instance, so that static calls can check, recolor or dismiss the sheet on
 * screen.
 */
class NativeDialog private constructor(mContext: Context, binding: NativeDialogBinding, builder: Builder) : BottomSheetDialog(mContext) {
    /**
     * The context is cast to Activity in show(), so the dialog must be built from an Activity.
     */
    private var mContext: Context? = mContext
    private val binding: NativeDialogBinding = binding
    /**
     * The builder is kept so that the companion's forceViewRecolor can reach the visible dialog's
     * views through it.
     */
    private var builder: Builder? = builder
    /**
     * This flag is true while a CountDownTimer animation runs, so at most one animation is active
     * and later calls only enqueue.
     */
    private var isUpdatingProgress = false
    /**
     * This list runs in parallel with progressCallbackQueue, so index i of each belongs to the
     * same call; the two are added to, removed from and cleared together.
     */
    private val progressQueue: ArrayList<Int> = ArrayList<Int>()
    private val progressCallbackQueue: ArrayList<(() -> Unit)?> = ArrayList<(() -> Unit)?>()

    /**
     * This sets progress immediately, with no animation or queue. The callback fires only when the
     * value equals the bar's max exactly, not when it is above it.
     */
    fun updateProgressBar(percentage: Int, onFinish: (() -> Unit)? = null) {
        this.binding.progressBar.progress = percentage

        if (percentage == this.binding.progressBar.max) {
            onFinish?.invoke()
        }
    }

    /**
     * This animates the bar through a FIFO queue. Each queued value is added to the current
     * progress, a value of 0 or less resets the bar, and the callback fires once the bar reaches
     * max.
     */
    fun updateProgressBar(activity: Activity, percentage: Int, onFinish: (() -> Unit)? = null, fromQueue: Boolean = false) {
        if(activity.isFinishing) return

        val progressBar = this.binding.progressBar
        // Nothing happens unless Builder.showProgressBar made the bar visible, and in that case
        // the call is not even queued.
        if (progressBar.visibility != View.VISIBLE)
        //progressbar not activated
            return

        // Re-entry from a finished timer passes fromQueue = true, so a value already waiting in
        // the queue is not added a second time.
        if(!fromQueue) {
            progressQueue.add(percentage)
            progressCallbackQueue.add(onFinish)
        }

        //there is already a progress update running in the queue
        if(isUpdatingProgress) return

        isUpdatingProgress = true

        //get next item in queue
        val updateValue = progressQueue[0]

        //delete it from queue
        progressQueue.removeAt(0);
        // If the queued callback is null, the caller's onFinish is used instead. On re-entry that
        // is the previous step's callback, so a callback carries forward to later steps.
        val stepOnFinish = progressCallbackQueue.removeAt(0) ?: onFinish

        activity.runOnUiThread(Runnable {
            // A reset clears every pending step, so updates queued before the reset never animate.
            if(updateValue <= 0) {
                progressBar.progress = 0

                //when at beginning, delete all already scheduled updates
                progressQueue.clear()
                progressCallbackQueue.clear()
            }

            var actualProgressValue = 0
            // The duration is updateValue × 10 ms with 10 ms ticks, which gives about one tick per
            // percent. For example, progress 30 with updateValue 20 runs for 200 ms and ends at
            // 50.
            object : CountDownTimer(updateValue * 10L, 10) {
                override fun onTick(millisUntilFinished: Long) {
                    actualProgressValue++

                    progressBar.incrementProgressBy(1)
                }

                /**
                 * Ticks can be dropped or arrive late, so the total increment is topped up to
                 * exactly updateValue here.
                 */
                override fun onFinish() {
                    isUpdatingProgress = false

                    // If 20 was requested but only 18 ticks ran, this adds the missing 2.
                    val difference = updateValue - actualProgressValue
                    if(difference > 0) {
                        progressBar.incrementProgressBy(difference)
                    }

                    // Once the bar is full, the callback runs and any remaining queue entries are
                    // not started.
                    if(progressBar.progress >= progressBar.max) {
                        stepOnFinish?.invoke()
                    } else {
                        //check if there is item in queue
                        if(progressQueue.size >= 1) {
                            // The next update starts only after this one finishes, which keeps the
                            // steps in order.
                            this@NativeDialog.updateProgressBar(activity, progressQueue[0], stepOnFinish, true)
                        }
                    }
                }
            }.start()
        })
    }

    /**
     * Any web dialog and any previously visible NativeDialog are dismissed first, so the static
     * reference points to at most one sheet.
     */
    override fun show() {
        WebDialogWrapper.instance?.dismissIfWebDialogShown(null, false)

        visibleDialog?.dismiss()

        val activity = mContext as Activity
        // Showing a window for a finishing or destroyed Activity would fail, so the call is logged
        // and skipped.
        if (activity.isFinishing || activity.isDestroyed) {
            Log.w(TAG, "NativeDialoge activity is finishing", LogData().add("activity", activity.localClassName))
            return
        }

        try {
            // The sheet is forced to the expanded state before showing, so tall content is not
            // first shown half collapsed.
            val bottomSheet = binding.llNativeDialog.getParent() as View
            val bsb = BottomSheetBehavior.from<View>(bottomSheet)
            bsb.setState(BottomSheetBehavior.STATE_EXPANDED)
            super.show()
        } catch (e: Exception) {
            Log.e(TAG, e, "Showing Native dialog failed")
        }

        visibleDialog = this
    }

    override fun dismiss() {
        // The static reference is cleared, so isDialogOpen() returns false afterwards.
        super.dismiss()
        visibleDialog = null
    }

    /**
     * The view binding and the dialog are created as soon as the builder is, so every setter
     * writes straight into the dialog's views. build() then attaches them and sets the colors and
     * listeners.
     */
    class Builder(val _context: Context) {
        private var dismissListener: (() -> Unit)? = null
        /**
         * This is set by the cancel listener and read by the dismiss listener, so dismissListener
         * runs only for a cancel (back press or outside tap) and not for a dismiss() from code.
         */
        private var wasCanceled = false
        private var binding = NativeDialogBinding.inflate(LayoutInflater.from(_context))
        private var dialog = NativeDialog(_context, binding, this)
        /**
         * This is private and never reassigned here, so outside taps always cancel.
         */
        private var isCancelable = true
        private val displayHelper = DisplayHelper(_context)

        /**
         * A blank title leaves the title view as it was, which is hidden unless set earlier.
         */
        fun setTitle(title: String): Builder {
            if (title.isNotBlank()) {
                binding.tvNativeDialogTitle.text = title
                binding.tvNativeDialogTitle.visibility = View.VISIBLE
            }
            return this
        }

        fun setMessage(message: String): Builder {
            // The message is parsed as HTML in compact mode, so tags such as <b> or <br> are
            // rendered and not shown as text.
            binding.tvNativeDialogText.text = HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_COMPACT)
            binding.tvNativeDialogText.visibility = View.VISIBLE
            return this
        }

        /**
         * The icon is a drawable resource id. On API 23 and later it is set through an Icon; older
         * versions use the resource directly.
         */
        fun setIcon(icon: Int): Builder {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                binding.ivNativeDialogIcon.setImageIcon(Icon.createWithResource(_context, icon))
            } else {
                binding.ivNativeDialogIcon.setImageResource(icon)
            }
            binding.ivNativeDialogIcon.visibility = View.VISIBLE
            return this
        }

        fun setDismissListener(listener: () -> Unit): Builder {
            dismissListener = listener
            return this
        }

        /**
         * Buttons appear in the order they are added. A click passes the dialog to onClick but
         * does not dismiss it, so the callback must call dismiss() itself if needed.
         */
        fun addButton(buttonText: String, onClick: ((NativeDialog) -> Unit)? = null): Builder {
            val newButton = Button(this._context)
            newButton.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, this._context.resources.getDimension(R.dimen.nativeDialog_button_minHeight).roundToInt()).apply {
                setMargins(
                    this@Builder._context.resources.getDimension(R.dimen.nativeDialog_button_marginLeftRight).roundToInt(),
                    this@Builder._context.resources.getDimension(R.dimen.nativeDialog_button_marginTopBottom).roundToInt(),
                    this@Builder._context.resources.getDimension(R.dimen.nativeDialog_button_marginLeftRight).roundToInt(),
                    this@Builder._context.resources.getDimension(R.dimen.nativeDialog_button_marginTopBottom).roundToInt()
                )
            }
            newButton.setPadding(
                this._context.resources.getDimension(R.dimen.nativeDialog_button_paddingLeftRight).roundToInt(),
                0,
                this._context.resources.getDimension(R.dimen.nativeDialog_button_paddingLeftRight).roundToInt(),
                0
            )
            newButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, this._context.resources.getDimension(R.dimen.nativeDialog_textSize_button))
            newButton.text = buttonText
            newButton.isAllCaps = false
            newButton.elevation = this._context.resources.getDimension(R.dimen.nativeDialog_button_shadowSize)
            newButton.minWidth = this._context.resources.getDimension(R.dimen.nativeDialog_button_minWidth).roundToInt()
            newButton.minHeight = this._context.resources.getDimension(R.dimen.nativeDialog_button_minHeight).roundToInt()
            newButton.setOnClickListener { onClick?.invoke(this@Builder.dialog) }

            // The button row stays hidden until the first button is added.
            binding.rlButtons.visibility = View.VISIBLE
            binding.rlCenteredButtons.addView(newButton)

            return this
        }

        fun showProgressBar(): Builder {
            // The bar uses the dark button background color, and its track is the same RGB with
            // alpha 0x26 (about 15% opacity).
            val color = ContextCompat.getColor(_context, R.color.nativeDialog_dark_buttonBackground)

            // Extrahiere den Hex-Anteil ohne den Alpha-Anteil
            val alphaHex = Integer.toHexString(color).substring(2)

            // Füge den Alpha-Anteil 26 (hexadezimal) hinzu
            val semiTransparentColorHex = "26$alphaHex"
            // For example, 0xFF3366CC becomes "ff3366cc", then "3366cc", then "#263366cc". The
            // substring assumes eight hex digits, which means the alpha must be at least 0x10.
            val semiTransparentColor = Color.parseColor("#$semiTransparentColorHex")

            val progressBar = binding.progressBar;
            progressBar.progressTintList = ColorStateList.valueOf(color)
            progressBar.progressBackgroundTintList = ColorStateList.valueOf(semiTransparentColor)

            progressBar.visibility = View.VISIBLE

            return this
        }

        /**
         * Colors are applied from the current dark mode state, so this can run again after a theme
         * change to repaint an open dialog.
         */
        fun forceViewRecolor() {
            binding.llNativeDialog.setBackgroundColor(if (isDarkMode()) ContextCompat.getColor(_context, R.color.nativeDialog_dark_background) else Color.WHITE)
            binding.tvNativeDialogTitle.setTextColor(if (isDarkMode()) ContextCompat.getColor(_context, R.color.nativeDialog_dark_title) else ContextCompat.getColor(_context, R.color.nativeDialog_light_title))
            binding.tvNativeDialogText.setTextColor(if (isDarkMode()) ContextCompat.getColor(_context, R.color.nativeDialog_dark_message) else ContextCompat.getColor(_context, R.color.nativeDialog_light_message))

            for (buttonForRecolor in binding.rlCenteredButtons.children) {
                // Only Button children are restyled; any other views in the row are skipped.
                if (buttonForRecolor !is Button) continue

                buttonForRecolor.background = if (isDarkMode()) ContextCompat.getDrawable(_context, R.drawable.native_dialog_button_bg_dark_mode) else ContextCompat.getDrawable(_context, R.drawable.native_dialog_button_bg)
                buttonForRecolor.setTextColor(ContextCompat.getColor(_context, R.color.nativeDialog_buttonText))
            }

            setNavigationBarColor(dialog)

            // Before setContentView the root has no parent, so this guard skips the expand step
            // when called from build().
            if (binding.llNativeDialog.parent is View) {
                val bottomSheet = binding.llNativeDialog.parent as View
                val bsb = BottomSheetBehavior.from<View>(bottomSheet);
                bsb.state = BottomSheetBehavior.STATE_EXPANDED;
            }
        }


        fun build(): NativeDialog {
            // setOnCancelListener is registered before the dismiss listener reads wasCanceled, and
            // a cancel is always followed by a dismiss.
            this.dialog.setCanceledOnTouchOutside(isCancelable)
            dialog.setOnCancelListener {
                wasCanceled = true
            }
            dialog.setOnDismissListener {
                if (wasCanceled) {
                    dismissListener?.invoke()
                }
                // The flag is reset after each dismiss, so a later dismiss from code does not fire
                // the listener again.
                wasCanceled = false
            }
            forceViewRecolor()

            // Colors are applied before the content view is attached, so the sheet is already
            // colored the first time it is shown.
            dialog.setContentView(this.dialog.binding.root)

            return this.dialog
        }

        private fun setNavigationBarColor(dialog: Dialog?) {
            // setLayerInsetTop needs API 23, and this block is limited further to API 27 and
            // later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                return
            }

            try {
                val window = dialog?.window
                // Only the second component of displayHelper.dimensions is used, as the inset
                // height.
                val (_, height) = displayHelper.dimensions

                // Colored layer behind the navigation bar
                val colorNavigationBar = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(if (isDarkMode()) ContextCompat.getColor(_context, R.color.nativeDialog_dark_background) else Color.WHITE)
                }

                // Transparent base layer; the colored layer is inset from the top by the display height
                val backgroundColor = arrayOf<Drawable>(GradientDrawable(), colorNavigationBar)

                val colorDrawable = LayerDrawable(backgroundColor)
                // The colored layer starts at the display height, so it fills only the area below
                // the visible display, behind the navigation bar. The transparent layer covers the
                // rest.
                colorDrawable.setLayerInsetTop(1, height)
                window?.setBackgroundDrawable(colorDrawable)
                window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            } catch (e: Exception) {
                // A failure here leaves the default window background and does not stop the build.
                e.printStackTrace()
            }
        }
    }

    companion object {
        private const val TAG = "NativeDialog"

        /**
         * This is static, so it refers to at most one NativeDialog across all builders; show()
         * replaces it and dismiss() clears it.
         */
        private var visibleDialog: NativeDialog? = null

        /**
         * With no app context, configuration or color manager, the comparisons come out false,
         * which means light mode.
         */
        private fun isDarkMode(): Boolean {
            val currentNightMode =
                SlitteApp.getAppContext()?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)

            var isDarkMode = (currentNightMode == Configuration.UI_MODE_NIGHT_YES)

            // In the chayns app, system night mode wins and the location color mode is used only
            // as a fallback. Otherwise only the ColorManager mode counts and system night mode is
            // ignored.
            if (SlitteApp.isChaynsApp()) {
                if (isDarkMode)
                    return true

                isDarkMode =
                    SlitteActivity.getInstance()?.getLocationColorMode() == ColorManager.MODE.DARK
            } else {
                isDarkMode = ColorManager.getINSTANCE()?.getMode() == ColorManager.MODE.DARK
            }

            return isDarkMode
        }

        fun isDialogOpen(): Boolean {
            return visibleDialog != null
        }

        /**
         * This does nothing when no dialog is visible.
         */
        fun forceViewRecolor() {
            visibleDialog?.builder?.forceViewRecolor()
        }

        /**
         * Exceptions from dismissing, for example when the window is already gone, are caught and
         * printed so callers are not interrupted.
         */
        fun dismiss() {
            try {
                visibleDialog?.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
