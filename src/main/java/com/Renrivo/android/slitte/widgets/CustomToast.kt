/*
 * Shows a notification view laid over an activity's content view, with an optional bold title,
 * link text, icon and close button, plus either a linear progress bar or a round countdown that
 * closes it after a duration. The companion keeps one instance per activity in a shared list and
 * forwards recoloring, pause, resume and teardown to it. setCustomToast inflates the layout once,
 * stores the options, recolors every part, sets the text, wires the click handlers and builds the
 * timers, then shows the view 200 ms later. Closing comes from the progress animator's end in bar
 * mode, from the CountDownTimer's finish otherwise, or from the close and link clicks. The timed
 * paths skip closing for permanent toasts, and the click paths run the close callback only if the
 * toast was visible. Most view changes are posted with runOnUiThread, so they take effect after
 * the call that starts them returns.
 */
package com.Renrivo.android.slitte.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.TypefaceSpan
import android.view.View
import android.view.ViewGroup
import android.widget.IconView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import com.Renrivo.android.chayns.calls.action.general.ShowToast
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.typeface.CustomTypefaceSpan
import com.Renrivo.android.slitte.utils.callbacks.ICallback

/**
 * Bound to one activity. Child views are looked up lazily in the inflated layout and cached in the
 * fields below, so any method that needs a view either finds it itself or relies on an earlier
 * step having found it.
 */
class CustomToast(internal var activity: Activity) {

    companion object {
        private const val TAG = "CustomToast"
        /**
         * Shared across all activities; getCustomToast adds an entry only when none exists for the
         * activity, and destroyToast removes it.
         */
        private val toastList = arrayListOf<CustomToast>()
        private const val CANCEL_ICON = "fa-times"
        private const val CORNER_RADIUS_DP = 5
        private const val STROKE_WIDTH_DP = 1
        private const val DASH_WIDTH_DP = 2
        private const val DASH_GAP_DP = 3
        private const val CANCEL_ICON_SIZE_DP = 15
        private const val TIMER_STROKE_WIDTH_DP = 4
        /**
         * Both progress bars and their animators run from 0 to this value, so progress is in
         * thousandths of the duration, e.g. 2.5 s into a 5 s toast gives 500.
         */
        private const val PROGRESS_MAX = 1000
        private const val DURATION_DEFAULT = 5000L

        /**
         * Returns the instance already listed for this activity, or creates and registers one, so
         * repeated calls for the same activity reuse one view.
         */
        fun getCustomToast(activity: Activity): CustomToast {
            var toast: CustomToast? = null
            toastList.forEach {
                if (it.activity == activity) {
                    toast = it
                    return@forEach
                }
            }

            if (toast == null) {
                toast = CustomToast(activity)
                toastList.add(toast!!)
            }

            return toast!!
        }

        /**
         * Recolors only visible toasts; without force, setToastColor skips those whose dark mode
         * state has not changed since their last coloring.
         */
        fun setNewColor(force: Boolean = false) {
            toastList.forEach {
                if (it.isToastVisible) {
                    it.setToastColor(force)
                }
            }
        }

        /**
         * Does nothing if the activity has no listed toast; the same holds for resumeToast.
         */
        fun pauseToast(activity: Activity) {
            val toast = toastList.find { it.activity == activity }
            toast?.pause()
        }

        fun resumeToast(activity: Activity) {
            val toast = toastList.find { it.activity == activity }
            toast?.resume()
        }

        /**
         * The entry leaves the list at once, so a later getCustomToast builds a new instance. The
         * close runs on the UI thread and fires the close callback only if the toast was showing.
         */
        fun destroyToast(activity: Activity) {
            val toast = toastList.find { it.activity == activity }
            if (toast != null) toastList.remove(toast)
            activity.runOnUiThread {
                toast?.closeImmediately()
            }
        }
    }

    /** duration until toast is closing */
    private var duration = DURATION_DEFAULT
    /**
     * Milliseconds counted by the CountDownTimer, 1000 per tick; resume subtracts it from duration
     * to restart the timer with the time left.
     */
    private var countdownProgress = 0L
    private var countDownTimer: CountDownTimer? = null
    private var customToast: View? = null
    /** text shown in toast */
    private var textView: TextView? = null
    private var iconView: IconView? = null
    private var cancelView: IconView? = null
    private var progressAnimator: ValueAnimator? = null
    private var linkView: TextView? = null
    private var progressTimerAnimator: ValueAnimator? = null
    private var containerView: ConstraintLayout? = null
    private var timerProgressView: ProgressBar? = null
    private var timerProgressTextView: TextView? = null
    private var durationProgressView: ProgressBar? = null
    /**
     * Null until the first coloring, so the first setToastColor call always sees a change;
     * afterwards it lets setToastColor skip unchanged recolors.
     */
    private var isToastDarkMode: Boolean? = null
    private var colorType = ShowToast.ToastTypes.NEUTRAL
    /** true if toast should be not closed automatically */
    private var permanent = false
    /**
     * The show flag from the last setCustomToast; setToastColor does nothing while it is false
     * unless forced.
     */
    private var showToast = false
    /** true if toast is shown */
    private var isToastVisible = false
    private var showDurationBar = false
    private var showDurationTimer = false
    /**
     * Set by pause and cleared by resume or a new show; it keeps each of them from running twice
     * in a row.
     */
    private var isPaused = false
    private var icon: String? = null
    private var showCloseIcon = false
    /** invoked after toast is closing */
    private var closeCallback: ICallback? = null
    /** invoked if link text is pressed */
    private var linkCallback: ICallback? = null
    /** invoked after duration */
    private var closeRunnable: Runnable? = null
    /** line count of the text view, -1 while not measured */
    private var lineCount: Int = -1
    /** line count of the fake text view that also holds the link text, -1 while not measured */
    private var lineCountFake: Int = -1

    /**
     * Holds title, description and link together, so its line count shows whether appending the
     * link wraps onto a new line.
     */
    private var fakeTextView: TextView? = null

    /**
     * Entry point that configures and shows the toast. If no content view is found, it returns
     * without doing anything. A visible toast is closed first, so its old close callback fires
     * before the new options replace it.
     */
    fun setCustomToast(
        title: String?,
        description: String?,
        linkText: String?,
        icon: String?,
        type: ShowToast.ToastTypes = ShowToast.ToastTypes.NEUTRAL,
        showDurationBar: Boolean = false,
        showDurationTimer: Boolean = false,
        showCloseIcon: Boolean = false,
        permanent: Boolean = false,
        show: Boolean = true,
        duration: Long = DURATION_DEFAULT,
        callback: ICallback?,
        onCloseCallback: ICallback?
    ) {
        if (customToast == null) {
            val parent: ViewGroup? = activity.findViewById<ViewGroup>(android.R.id.content)
            if (parent == null) return
            // Inflated without a parent and attached to the content view on the UI thread, so the
            // attach may land after this method has moved on.
            customToast = activity.layoutInflater.inflate(R.layout.custom_toast, null, false) ?: return

            activity.runOnUiThread {
                parent.addView(customToast)
            }
        }

        // closeImmediately fires the current close callback once if the toast is visible. Clearing
        // it afterwards stops any later close from firing it again.
        if (!show) {
            closeImmediately()
            this.closeCallback = null
            return
        } else if (isToastVisible) {
            closeImmediately()
        }

        // These fields must be stored before the steps below, which all read them.
        this.showCloseIcon = showCloseIcon
        this.showDurationBar = showDurationBar
        this.showDurationTimer = showDurationTimer
        this.duration = duration
        this.showToast = show
        this.permanent = permanent
        this.icon = icon
        colorType = type
        this.closeCallback = onCloseCallback
        this.linkCallback = callback

        // Runs forced and before setTimer, because its helpers look up the round progress view and
        // its text view, which setTimer uses without looking them up.
        setToastColor(true)
        setDescription(title, description, linkText)
        setCallbacks()
        // This returns at once, because setDescription has just reset both line counts to -1; the
        // pre-draw callbacks call it again once the text is measured.
        setLinkText(linkText)
        setTimer()

        // The view appears 200 ms later on the main looper, after the UI thread work posted above.
        Handler(Looper.getMainLooper()).postDelayed({
            showToast(true)
        }, 200)
    }

    /**
     * Shorthand for a toast with the round countdown, no icon and no duration bar.
     */
    fun setQRTimer(title: String?, description: String?, linkText: String?, type: ShowToast.ToastTypes = ShowToast.ToastTypes.NEUTRAL, showCloseIcon: Boolean = false, show: Boolean = true, duration: Long = 5000, callback: ICallback? = null, onCloseCallback: ICallback? = null) {
        setCustomToast(title, description, linkText, null, type, showDurationTimer = true, showCloseIcon = showCloseIcon, show = show, duration = duration, callback = callback, onCloseCallback = onCloseCallback)
    }

    /**
     * Every change runs on the UI thread. Showing resets both bars and countdownProgress to zero,
     * clears the pause state and starts the timers for the current mode; hiding only makes the
     * view invisible and leaves the timers alone.
     */
    private fun showToast(visible: Boolean) {
        val layout = customToast ?: return
        activity.runOnUiThread {
            if (visible) {
                countdownProgress = 0
                durationProgressView?.progress = 0
                timerProgressView?.progress = 0
            }

            val visibility: Int
            if (visible) {
                isPaused = false
                isToastVisible = true
                visibility = View.VISIBLE
            } else {
                isToastVisible = false
                visibility = View.INVISIBLE
            }

            layout.visibility = visibility

            // Bar mode is driven only by its animator. Otherwise the countdown timer drives
            // closing, and the round animator runs when it was built.
            if (visible) {
                if (showDurationBar) {
                    progressAnimator?.start()
                } else {
                    progressTimerAnimator?.start()
                    countDownTimer?.start()
                }
            }
        }
    }

    /**
     * Picks background, stroke, icon and text colors from the toast type and dark mode, then
     * pushes them to every part. This also shows or hides each optional part according to the
     * current flags, which is why setCustomToast forces it.
     */
    fun setToastColor(force: Boolean = false) {
        if (!showToast) {
            if (!force) {
                return
            }
        }

        var backgroundColor = ContextCompat.getColor(activity, R.color.neutral_102)
        var strokeColor = ContextCompat.getColor(activity, R.color.neutral_109)
        var iconColor = ContextCompat.getColor(activity, R.color.neutral_109)

        // Dark mode holds if the activity reports a dark location color mode or the app is in dark
        // mode; with no activity instance it falls back to light.
        val mode = SlitteActivity.getInstance()?.getLocationColorMode() ?: ColorManager.MODE.LIGHT
        // Records the new state; when the state is unchanged and the call is not forced, the
        // method returns here without recoloring.
        val isDarkModeOn =
            (mode == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(activity)).also {
                if (it != isToastDarkMode)
                    isToastDarkMode = it
                else if (!force)
                    return
            }

        val textColor = if (isDarkModeOn) {
            Color.WHITE
        } else {
            Color.BLACK
        }

        // For example, ERROR in dark mode gives a red_1 background, a red_2 stroke and white icon
        // and text; in light mode it gives red_4, red_1, red_1 and black text.
        when (colorType) {
            ShowToast.ToastTypes.NEUTRAL -> {
                if (isDarkModeOn) {
                    backgroundColor = ContextCompat.getColor(activity, R.color.neutral_1)
                    strokeColor = ContextCompat.getColor(activity, R.color.neutral_2)
                    iconColor = Color.WHITE
                } else {
                    backgroundColor = ContextCompat.getColor(activity, R.color.neutral_102)
                    strokeColor = ContextCompat.getColor(activity, R.color.neutral_109)
                    iconColor = ContextCompat.getColor(activity, R.color.neutral_109)
                }
            }
            ShowToast.ToastTypes.WARNING -> {
                if (isDarkModeOn) {
                    backgroundColor = ContextCompat.getColor(activity, R.color.yellow_1)
                    strokeColor = ContextCompat.getColor(activity, R.color.yellow_2)
                    iconColor = Color.WHITE
                } else {
                    backgroundColor = ContextCompat.getColor(activity, R.color.yellow_4)
                    strokeColor = ContextCompat.getColor(activity, R.color.yellow_1)
                    iconColor = ContextCompat.getColor(activity, R.color.yellow_1)
                }
            }
            ShowToast.ToastTypes.ERROR -> {
                if (isDarkModeOn) {
                    backgroundColor = ContextCompat.getColor(activity, R.color.red_1)
                    strokeColor = ContextCompat.getColor(activity, R.color.red_2)
                    iconColor = Color.WHITE
                } else {
                    backgroundColor = ContextCompat.getColor(activity, R.color.red_4)
                    strokeColor = ContextCompat.getColor(activity, R.color.red_1)
                    iconColor = ContextCompat.getColor(activity, R.color.red_1)
                }
            }
            ShowToast.ToastTypes.SUCCESS -> {
                if (isDarkModeOn) {
                    backgroundColor = ContextCompat.getColor(activity, R.color.green_1)
                    strokeColor = ContextCompat.getColor(activity, R.color.green_2)
                    iconColor = Color.WHITE
                } else {
                    backgroundColor = ContextCompat.getColor(activity, R.color.green_4)
                    strokeColor = ContextCompat.getColor(activity, R.color.green_1)
                    iconColor = ContextCompat.getColor(activity, R.color.green_1)
                }
            }
        }

        setToastBackgroundDrawable(backgroundColor, strokeColor)
        setCancelIcon(iconColor)
        setIcon(iconColor)
        setLinkColor(iconColor)
        setDurationProgressColor(iconColor)
        setProgressTimerTextColor(iconColor)
        setProgressTimerColor(iconColor)
        setDescriptionTextColor(textColor)
    }

    private fun setDescriptionTextColor(color: Int) {
        if (textView == null) {
            textView = customToast?.findViewById(R.id.toast_text)
        }
        textView?.let {
            activity.runOnUiThread {
                it.setTextColor(color)
            }
        }
    }

    /**
     * Builds the styled text and its measuring copy, sets the margins for timer mode, then
     * measures both views before draw so setLinkText can place the link.
     */
    private fun setDescription(title: String?, description: String?, link: String?) {
        lineCount = -1
        lineCountFake = -1

        if (textView == null) textView = customToast?.findViewById<TextView>(R.id.toast_text)
        if (fakeTextView == null)
            fakeTextView = customToast?.findViewById(R.id.toast_text_fake)

        val textView = this.textView ?: return
        val showBoldTitle = title != null

        // E.g. title "Hi", description "there" gives "Hi there"; without a title only the
        // description is shown.
        val myText = "${title ?: ""}${if (showBoldTitle) " " else ""}${description ?: ""}"
        val styledText = SpannableStringBuilder(myText)
        // The same text with the link appended after a space, e.g. "Hi there More", used only to
        // count lines.
        val fakeStyledText = SpannableStringBuilder(if (showBoldTitle) "${title ?: ""} ${description ?: ""} ${link ?: ""}" else "${description ?: ""} ${link ?: ""}")

        if (showBoldTitle) {
            val boldFont = Typeface.DEFAULT_BOLD
            val startSpan = 0
            val endSpan = title!!.length
            // Title characters 0 until title length are bold; in the example that is "Hi", indices
            // 0 to 2.
            styledText.setSpan(
                CustomTypefaceSpan("", boldFont),
                startSpan,
                endSpan,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            fakeStyledText.setSpan(
                CustomTypefaceSpan("", boldFont),
                startSpan,
                endSpan,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )

            // The rest, from the space after the title to the end, uses the sans-serif family.
            styledText.setSpan(
                TypefaceSpan("sans-serif"),
                title.length,
                styledText.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            fakeStyledText.setSpan(
                TypefaceSpan("sans-serif"),
                title.length,
                fakeStyledText.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
        } else {
            styledText.setSpan(TypefaceSpan("sans-serif"), 0, styledText.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            fakeStyledText.setSpan(TypefaceSpan("sans-serif"), 0, fakeStyledText.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }

        // adjust margins to make room for the timer
        val params =
            if (textView.layoutParams is LinearLayout.LayoutParams) textView.layoutParams as LinearLayout.LayoutParams else null

        // In timer mode the text moves 8 dp down and 42 dp in from the start to clear the round
        // timer, e.g. 16 px and 84 px at density 2.
        params?.let {
            it.topMargin =
                if (showDurationTimer) (8 * activity.resources.displayMetrics.density).toInt() else 0
        }
        params?.marginStart =
            if (showDurationTimer) (42 * activity.resources.displayMetrics.density).toInt() else 0

        activity.runOnUiThread {
            params?.let {
                textView.layoutParams = it
            }
            textView.text = styledText

            fakeTextView?.text = fakeStyledText

            // measure the line counts once laid out to position the link text
            textView.doOnPreDraw {
                lineCount = textView.lineCount
                // setLinkText proceeds only once both counts are set, so whichever of the two
                // pre-draw callbacks runs second actually places the link.
                setLinkText(link)
            }
            fakeTextView?.let { fake ->
                fake.doOnPreDraw {
                    lineCountFake = fake.lineCount
                    setLinkText(link)
                }
            }
        }
    }

    /**
     * Shows or hides the link view and sets its top margin. It waits until both text views are
     * measured, and a null link text hides the view.
     */
    internal fun setLinkText(linkText: String?) {
        if (lineCount == -1 || lineCountFake == -1) return

        val text = linkText

        if (text == null) {
            activity.runOnUiThread {
                linkView?.visibility = View.GONE
            }
            return
        }

        if (linkView == null) linkView = customToast?.findViewById(R.id.toast_link)
        val linkParams =
            if (linkView?.layoutParams is LinearLayout.LayoutParams) linkView?.layoutParams as LinearLayout.LayoutParams else null
        // Equal counts mean appending the link added no line, e.g. 2 and 2; then the link view is
        // moved up by one line height. With 2 and 3 the margin stays 0.
        val linkTooHigh = lineCount != -1 && lineCountFake != -1 && lineCount == lineCountFake
        val topMargin = if (linkTooHigh) (-1 * (linkView?.lineHeight ?: 0)) else 0
        linkParams?.setMargins(0, topMargin, 0, 0)

        activity.runOnUiThread {
            linkView?.text = text
            linkView?.visibility = View.VISIBLE
            linkParams?.let {
                linkView?.layoutParams = it
            }
        }
    }

    /**
     * Builds the timers for the chosen mode. Bar mode uses one animator whose end closes the
     * toast. Timer mode shows whole seconds and a round animator. Both non-bar modes get a
     * CountDownTimer whose finish closes the toast.
     */
    private fun setTimer() {
        if (showDurationBar) {
            if (durationProgressView == null) {
                durationProgressView = customToast?.findViewById(R.id.toast_progress)
            }
            durationProgressView?.let { progressBar ->
                progressBar.max = PROGRESS_MAX

                // Animates 0 to 1000 over the full duration, e.g. 5000 ms gives 1 unit every 5 ms.
                progressAnimator = ValueAnimator.ofInt(0, progressBar.max)?.also { animator ->
                    animator.duration = duration

                    animator.addUpdateListener {
                        val currentProgress = animator.animatedValue as Int
                        progressBar.progress = currentProgress
                    }

                    // Closes on natural end unless permanent; closeImmediately removes this
                    // listener before cancelling, so a cancel does not pass through here.
                    animator.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            if (!permanent) {
                                showToast(false)
                                closeCallback?.callback()
                            }
                        }
                    })
                }
            }
        } else {
            if (showDurationTimer) {
                // Whole seconds shown at start, e.g. 5000 ms shows 5 and 5500 ms also shows 5.
                val newDuration = (duration / 1000).toInt()
                activity.runOnUiThread {
                    timerProgressTextView?.text = newDuration.toString()
                }

                // Uses the view cached by setProgressTimerColor during setToastColor; if none was
                // found, no round animator is built.
                timerProgressView?.let { progressBar ->
                    progressBar.max = PROGRESS_MAX

                    progressTimerAnimator = ValueAnimator.ofInt(0, progressBar.max)?.also { animator ->
                        animator.duration = duration

                        animator.addUpdateListener {
                            val currentProgress = animator.animatedValue as Int
                            progressBar.progress = currentProgress
                        }
                    }
                }
            }

            setCountDownTimer(duration)
        }
    }

    /**
     * Ticks every second until timerDuration has passed; resume calls it again with the time that
     * is left.
     */
    private fun setCountDownTimer(timerDuration: Long) {
        countDownTimer = object : CountDownTimer(timerDuration, 1000) {
            override fun onTick(millisUntilDone: Long) {
                countdownProgress += 1000

                if (showDurationTimer) {
                    // Shows the seconds left, rounded up, e.g. 3990 ms left shows 4.
                    timerProgressTextView?.text = (millisUntilDone / 1000 + 1).toString()
                }
            }

            // Hands off to closeRunnable, which setCallbacks builds and which does nothing for
            // permanent toasts.
            override fun onFinish() {
                countdownProgress = 0
                closeRunnable?.run()
            }
        }
    }

    /**
     * Hidden outside bar mode; otherwise the bar gets the type color and a faint track in the same
     * hue.
     */
    private fun setDurationProgressColor(color: Int) {
        if (durationProgressView == null) {
            durationProgressView = customToast?.findViewById(R.id.toast_progress)
        }

        durationProgressView?.let { progressView ->
            if (!showDurationBar) {
                activity.runOnUiThread {
                    progressView.visibility = View.GONE
                }
                return
            }

            // Drops the alpha byte of the hex string and puts 0x26 in its place, e.g. ff3366cc
            // becomes #263366cc, about 15 percent opacity.
            val hexColor = Integer.toHexString(color).substring(2)
            val lightColor = Color.parseColor("#26$hexColor")
            activity.runOnUiThread {
                progressView.progressTintList = android.content.res.ColorStateList.valueOf(color)
                progressView.progressBackgroundTintList =
                    android.content.res.ColorStateList.valueOf(lightColor)

                progressView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Same coloring as the bar, applied to the round timer, hidden unless the round countdown is
     * shown.
     */
    private fun setProgressTimerColor(color: Int) {
        if (timerProgressView == null) {
            timerProgressView = customToast?.findViewById(R.id.toast_progress_circle)
        }

        timerProgressView?.let { progressView ->
            if (!showDurationTimer) {
                activity.runOnUiThread {
                    progressView.visibility = View.GONE
                }
                return
            }

            val hexColor = Integer.toHexString(color).substring(2)
            val lightColor = Color.parseColor("#26$hexColor")
            activity.runOnUiThread {
                progressView.progressTintList = android.content.res.ColorStateList.valueOf(color)
                progressView.progressBackgroundTintList =
                    android.content.res.ColorStateList.valueOf(lightColor)

                progressView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Sets the color of the countdown digits, hidden unless the round countdown is shown.
     */
    private fun setProgressTimerTextColor(color: Int) {
        if (timerProgressTextView == null) {
            timerProgressTextView = customToast?.findViewById(R.id.toast_timer)
        }

        timerProgressTextView?.let { textView ->
            if (!showDurationTimer) {
                activity.runOnUiThread {
                    textView.visibility = View.GONE
                }
                return
            }

            activity.runOnUiThread {
                textView.setTextColor(color)
                textView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Colors the link text and sets a newly loaded dashed underline layer, stroked 1 dp wide in
     * the same color, as its background.
     */
    private fun setLinkColor(color: Int) {
        if (linkView == null) {
            linkView = customToast?.findViewById(R.id.toast_link)
        }
        val l = linkView ?: return

        val dashedDrawable =
            ContextCompat.getDrawable(activity, R.drawable.dashed_underline) as? LayerDrawable

        activity.runOnUiThread {
            l.setTextColor(color)

            val rectangle = dashedDrawable?.findDrawableByLayerId(R.id.dashed_line) as? GradientDrawable
            rectangle?.setStroke((STROKE_WIDTH_DP * activity.resources.displayMetrics.density).toInt(), color)

            dashedDrawable?.let { l.background = it }
        }
    }

    /**
     * Builds the runnable the countdown runs at its end and wires the close and link clicks.
     */
    private fun setCallbacks() {
        // Hides the toast and runs the close callback, but only for non-permanent toasts.
        closeRunnable = Runnable {
            if (!permanent) {
                showToast(false)
                closeCallback?.callback()
            }
        }

        if (cancelView == null) {
            cancelView = customToast?.findViewById(R.id.toast_cancel)
        }
        activity.runOnUiThread {
            cancelView?.let {
                // A close click ends the toast at once, whatever the permanent flag is.
                it.setOnClickListener { closeImmediately() }
            }
        }

        if (linkView == null) {
            linkView = customToast?.findViewById(R.id.toast_link)
        }
        activity.runOnUiThread {
            linkView?.let {
                // The link callback runs before the toast closes, so it runs before the close
                // callback too.
                it.setOnClickListener {
                    linkCallback?.callback()
                    closeImmediately()
                }
            }
        }
    }

    /**
     * Stops the countdown and both animators, hides the view and fires the close callback only if
     * the toast was visible beforehand.
     */
    private fun closeImmediately() {
        // Read before showToast(false) so an already hidden toast does not fire the callback
        // again.
        val wasVisible = isToastVisible
        countDownTimer?.cancel()

        // ValueAnimator.cancel calls onAnimationEnd, so the listeners go first; otherwise the
        // bar's end listener would hide the toast and run the close callback a second time.
        progressAnimator?.removeAllListeners()
        progressAnimator?.cancel()
        progressTimerAnimator?.removeAllListeners()
        progressTimerAnimator?.cancel()
        showToast(visible = false)
        if (wasVisible) closeCallback?.callback()
    }

    /**
     * Creates a rounded, stroked rectangle, e.g. at density 3 a 15 px corner radius and a 3 px
     * stroke, and sets it as the container background.
     */
    private fun setToastBackgroundDrawable(backgroundColor: Int, strokeColor: Int) {
        if (containerView == null) {
            containerView = customToast?.findViewById(R.id.toast_container)
        }

        containerView?.let { container ->
            val rectangle = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(backgroundColor)
                setStroke(
                    (STROKE_WIDTH_DP * activity.resources.displayMetrics.density).toInt(),
                    strokeColor
                )
                cornerRadius = CORNER_RADIUS_DP * activity.resources.displayMetrics.density
            }

            activity.runOnUiThread {
                container.background = rectangle
            }
        }
    }

    /**
     * Hidden unless showCloseIcon; otherwise it is colored and, in timer mode, moved 8 dp down to
     * line up with the shifted text.
     */
    private fun setCancelIcon(color: Int) {
        if (cancelView == null) {
            cancelView = customToast?.findViewById(R.id.toast_cancel)
        }

        cancelView?.let { cancel ->
            if (!showCloseIcon) {
                activity.runOnUiThread {
                    cancel.visibility = View.GONE
                }
                return
            }

            cancel.setIcon("fa-xmark")
            cancel.setTextColor(color)

            // adjust top margin to make room for the timer
            val params =
                if (cancel.layoutParams is ConstraintLayout.LayoutParams) cancel.layoutParams as ConstraintLayout.LayoutParams else null

            params?.let {
                it.topMargin =
                    if (showDurationTimer) (8 * activity.resources.displayMetrics.density).toInt() else 0
            }

            activity.runOnUiThread {
                params?.let { cancel.layoutParams = it }
                cancel.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hides the icon view when no icon name was given; otherwise it sets the name and color and
     * shows it.
     */
    private fun setIcon(color: Int) {
        if (iconView == null) {
            iconView = customToast?.findViewById(R.id.toast_icon)
        }
        iconView?.let { icon ->
            if (this.icon == null) {
                activity.runOnUiThread {
                    icon.visibility = View.GONE
                }
            } else {
                icon.setTextColor(color)
                icon.setIcon(this.icon!!)
                activity.runOnUiThread {
                    icon.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Continues a paused toast. Animators resume where they stopped, and a fresh CountDownTimer
     * covers the time left.
     */
    private fun resume() {
        if (!isToastVisible) return
        if (!isPaused) return
        isPaused = false

        val currentProgress =
            if (showDurationBar) progressAnimator?.animatedValue as? Int ?: 0
            else if (showDurationTimer) progressTimerAnimator?.animatedValue as? Int ?: 0
            else ((1L - countdownProgress / duration) * PROGRESS_MAX).toInt()

        // E.g. a 5000 ms toast paused at a countdownProgress of 2000 restarts with a 3000 ms
        // timer.
        if (!showDurationBar) setCountDownTimer(duration - countdownProgress)

        activity.runOnUiThread {
            if (showDurationTimer) {
                timerProgressView?.progress = currentProgress
                progressTimerAnimator?.resume()
            } else if (showDurationBar) {
                durationProgressView?.progress = currentProgress
                progressAnimator?.resume()
            }

            if (!showDurationBar) countDownTimer?.start()
        }
    }

    /**
     * Stops progress without hiding the toast. countdownProgress keeps the milliseconds already
     * counted for resume.
     */
    private fun pause() {
        if (!isToastVisible) return
        if (isPaused) return
        isPaused = true

        activity.runOnUiThread {
            // A cancelled CountDownTimer cannot continue, so resume builds a new one instead of
            // restarting this one.
            countDownTimer?.cancel()

            progressAnimator?.pause()
            progressTimerAnimator?.pause()
        }
    }
}
