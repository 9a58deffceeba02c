/*
 * Hosts one web view in a screen with its own action bar. onViewCreated builds a Tab from the
 * argument bundle, puts a NewURLFragment into the child container and, 500 ms later, loads the
 * page and applies the header. The header (title, subtitle, image, option buttons, back action)
 * comes from an IntercomHeader parcel, and its click handlers run JavaScript in the child's web
 * view through callJavascriptFunction. Light or dark colors are held in isDarkMode, mainColor and
 * subTitleColor; initView repaints the bar from them and reloadColorMode passes the mode to the
 * page. A global layout listener tracks the keyboard so that a short screen can hide the bar.
 */
package com.Renrivo.android.slitte.fragments

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import coil.Coil
import coil.request.ImageRequest
import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged
import com.Renrivo.android.chayns.calls.data.Intercom.IntercomButton
import com.Renrivo.android.chayns.calls.data.Intercom.IntercomHeader
import com.Renrivo.android.chayns.calls.data.Intercom.IntercomOption
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.IntercomThreadActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.widgets.CustomToast
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import de.hdodenhof.circleimageview.CircleImageView
import java.util.regex.Pattern

class IntercomThreadFragment : Fragment() {
    /**
     * Root view, inflated once in onCreateView and reused by later onCreateView calls. initView
     * looks up the action bar inside it, so the bar references stay null until the first inflate.
     */
    var fragmentLayout: RelativeLayout? = null
        private set
    /**
     * Arguments captured in onCreate. onViewCreated does nothing when the fragment was created
     * without arguments.
     */
    private var bundleArgs: Bundle? = null
    /**
     * Name of a page JavaScript function taken from ON_VIEW_CHANGE. Once updateContentView sets
     * it, it is kept when later bundles omit the key.
     */
    private var onViewChangeCallback: String? = null
    /**
     * Last value passed to onViewChange. It stays null until the first call made while a callback
     * name is set.
     */
    var isOnViewChangeState: Boolean? = null
        private set
    var viewId: String? = null
    var openedFromTag: String? = null
    /**
     * True until the first loadUrl in updateContentView. While it is true, a new bundle always
     * loads its URL instead of calling the view-change callback.
     */
    private var initialLoading = true
    /**
     * Written by the global layout listener and read by handleActionbarVisibility to pick the
     * height limit.
     */
    internal var isKeyboardOpen: Boolean = false
    private var isDarkMode: Boolean = false
    private var actionBarView: View? = null
    private var actionBarBorderView: View? = null
    var newUrlFragment: Fragment? = null
        private set
    /**
     * Last screenHeightDp seen in onConfigurationChanged. It starts at 0, so the first
     * configuration change with any nonzero height runs the visibility check.
     */
    private var configScreenHeight: Int = 0
    /**
     * Kept so that onDestroy can remove the exact listener added in setupKeyboardListener.
     */
    private var keyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Merged header state. updateHeader stores the first parcel whole and patches later ones into
     * it.
     */
    var header: IntercomHeader? = null
    var fragmentUrl: String? = null
        private set

    /**
     * Both colors are set only by initView and are used to paint header text, tint icons and
     * render option icons. They are 0 until initView runs.
     */
    private var subTitleColor = 0
    private var mainColor = 0

    /**
     * Stores the flag without repainting. Colors change only at the next initView, for example
     * through updateHeaderColor or onCreateView.
     */
    fun setDarkModeOnly(isDarkModeOn: Boolean) {
        isDarkMode = isDarkModeOn

    }

    /**
     * Repaints through initView and pushes the same mode to the SlitteActivity singleton when one
     * exists. It then tells the page through reloadColorMode. initView calls requireContext, so
     * this must run while the fragment is attached.
     */
    private fun setDarkMode(isDarkModeOn: Boolean) {
        if (isDarkModeOn) {
            isDarkMode = true

            initView()
            if (SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance()?.locationColorMode = ColorManager.MODE.DARK
                SlitteActivity.getInstance()?.setToolbarBackgroundColor(false, true, activity)
            }
        } else {
            isDarkMode = false
            initView()
            if (SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance()?.locationColorMode = ColorManager.MODE.LIGHT
                SlitteActivity.getInstance()?.setToolbarBackgroundColor(false, true, activity)
            }
        }
        this.reloadColorMode()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the night bits of uiMode are compared. An undefined night value matches neither
        // branch and leaves the colors unchanged.
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> {
                // System night mode switches to dark only when the PREF_ENABLE_SYSTEMCOLORMODE
                // preference is on; an unset preference counts as true.
                if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_SYSTEMCOLORMODE", true)) {
                    setDarkMode(true)
                    if (activity != null) {
                        CustomToast.setNewColor(false)
                    }
                }
            }

            Configuration.UI_MODE_NIGHT_NO -> if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_SYSTEMCOLORMODE", true)) {
                // Leaving night mode keeps dark colors when the chayns site view exists and the
                // activity's location mode is already dark. In every other case, including when no
                // activity instance exists, it switches to light.
                if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance()?.isChaynsSiteViewCreated == true) {
                    if (SlitteActivity.getInstance()?.locationColorMode == ColorManager.MODE.DARK) {
                        setDarkMode(true)
                    } else {
                        setDarkMode(false)
                    }
                } else {
                    setDarkMode(false)
                }
                if (activity != null) {
                    CustomToast.setNewColor(false)
                }
            }
        }
        // The height is checked on every configuration change, independent of the color branches.
        // For example, going from 700 dp to 280 dp of height while the keyboard is open hides the
        // bar.
        if (configScreenHeight != newConfig.screenHeightDp) {
            configScreenHeight = newConfig.screenHeightDp
            handleActionbarVisibility(configScreenHeight)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments is reached only when arguments exist, so it cannot throw here.
        if (arguments != null) {
            bundleArgs = requireArguments()
        }
        // The listener is attached in onCreate and stays until onDestroy removes it.
        setupKeyboardListener()
    }

    override fun onDestroy() {
        keyboardLayoutListener?.let {
            // Looks up the same content view as setupKeyboardListener. If the activity is gone,
            // the removal is skipped and only the reference is dropped.
            activity?.window?.decorView?.findViewById<View>(R.id.content)?.viewTreeObserver?.removeOnGlobalLayoutListener(it)
        }
        keyboardLayoutListener = null
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Reuses the existing layout when the view is recreated, so its children and their
        // listeners survive.
        if (fragmentLayout == null) {
            fragmentLayout = inflater.inflate(R.layout.fragment_intercom_thread, container, false) as RelativeLayout
        }

        // Dark wins if the activity's location mode is dark, and otherwise if the app reports
        // system dark mode. Each branch calls initView, which runs before fragmentLayout is
        // attached to the window.
        if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance()?.locationColorMode == ColorManager.MODE.DARK) {
            isDarkMode = true;
            initView();
        } else if (SlitteApp.isDarkModeOn(context)) {
            isDarkMode = true;
            initView();
        } else {
            isDarkMode = false;
            initView();
        }
        return fragmentLayout
    }

    private fun setupKeyboardListener() {
        if (activity == null) {
            return
        }
        val contentView = requireActivity().window.decorView.findViewById<View>(R.id.content)
        if (contentView != null) {
            val viewTreeObserver = contentView.viewTreeObserver
            if (viewTreeObserver != null) {
                val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The keyboard is taken as open while it covers part of the window
                        val visibleFrame = Rect()
                        contentView.getWindowVisibleDisplayFrame(visibleFrame)
                        // For example, a root height of 2000 px with a visible bottom of 1200 px
                        // marks the keyboard open; equal values mark it closed.
                        isKeyboardOpen = visibleFrame.bottom < contentView.rootView.height
                    }
                }
                keyboardLayoutListener = listener
                viewTreeObserver.addOnGlobalLayoutListener(listener)
            }
        }
    }

    /**
     * lastHeight is in dp. The bar hides when the height is below 150, or below 300 while the
     * keyboard is open; a height of 0 always keeps it visible. Examples: 280 with the keyboard
     * open gives GONE, 280 with it closed gives VISIBLE, and 120 gives GONE.
     */
    internal fun handleActionbarVisibility(lastHeight: Int) {
        val newVisibility =
            if (lastHeight > 0 && (isKeyboardOpen && lastHeight < 300 || lastHeight < 150)) View.GONE else View.VISIBLE
        // The change is posted to the main thread and writes the visibility only when it differs.
        // If the bar has not been found yet, nothing happens.
        Handler(Looper.getMainLooper()).post {
            if (actionBarView != null && actionBarView?.visibility != newVisibility) {
                actionBarView?.visibility = newVisibility
            }
        }
    }

    /**
     * Acts only when the child web view has registered a DESIGN_SETTING_CHANGE callback. It sets
     * the web view background for the current mode and sends the mode ordinal to the page. The
     * child's webView must be non-null here, since every access uses !!.
     */
    fun reloadColorMode() {
        if (newUrlFragment is NewURLFragment) {
            if ((newUrlFragment as NewURLFragment?)!!.webView!!.chaynsWebView.hasCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE)) {
                val isDarkMode = this.isDarkMode

                if (isDarkMode) {
                    (newUrlFragment as NewURLFragment?)!!.webView!!.setBackgroundColor(
                        ContextCompat.getColor(requireContext(), R.color.fragment_background_dark_mode)
                    )
                } else {
                    (newUrlFragment as NewURLFragment?)!!.webView!!.setBackgroundColor(
                        ContextCompat.getColor(requireContext(), R.color.fragment_background_light_mode)
                    )
                }

                try {
                    // The response carries the ColorManager.MODE ordinal, DARK or LIGHT, matching
                    // isDarkMode.
                    val designSettingsResponse: DesignSettingsChanged.DesignSettingsResponse =
                        DesignSettingsChanged.DesignSettingsResponse(if (isDarkMode) ColorManager.MODE.DARK.ordinal else ColorManager.MODE.LIGHT.ordinal)
                    (newUrlFragment as NewURLFragment?)!!.webView!!.chaynsWebView.getCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE)
                        .callback(designSettingsResponse)
                } catch (e: Exception) {
                    // Failures in the page callback are printed and logged, never rethrown.
                    e.printStackTrace()

                    Log.e(
                        TAG,
                        e,
                        "Update color exception",
                    )
                }
            }
        }
    }

    /**
     * Recomputes the palette from isDarkMode and paints the status bar, back arrow, title,
     * existing header icons and border. It then updates the border visibility. requireContext
     * throws if the fragment is not attached.
     */
    private fun initView() {
        val bgColor: Int
        if (isDarkMode) {
            bgColor = ContextCompat.getColor(requireContext(), R.color.custom_bootom_nav_bar_background_dark_mode)
            mainColor = Color.WHITE
            subTitleColor = Color.parseColor("#A8A8A8")
        } else {
            bgColor = ContextCompat.getColor(requireContext(), R.color.custom_bootom_nav_bar_background_light_mode)
            mainColor = Color.BLACK
            subTitleColor = Color.parseColor("#8E8E93")
        }

        // Status bar changes run only on API 23 and up with an attached activity. Chayns apps use
        // the bar color; other apps use the ColorManager tapp background when an instance exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null) {
            try {
                if (SlitteApp.isChaynsApp()) {
                    SlitteApp.setStatusBarColor(activity, bgColor)
                } else {
                    if (ColorManager.getINSTANCE() != null) {
                        SlitteApp.setStatusBarColor(
                            activity, ColorManager.getINSTANCE().getTappBackground()
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(
                    TAG,
                    e,
                    "initView exception",
                )
            }
            SlitteApp.setStatusBarTextColor(activity, isDarkMode)
        }

        // The views are looked up on each call. If fragmentLayout is null, the earlier references
        // are kept.
        if (fragmentLayout != null) {
            actionBarView = fragmentLayout!!.findViewById(R.id.customActionBar)
            actionBarBorderView = fragmentLayout!!.findViewById(R.id.bottomHeaderBorder)
        }

        if (actionBarView != null) {
            actionBarView!!.setBackgroundColor(bgColor)
            val backButtonDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)!!

            if (isDarkMode) {
                backButtonDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            } else {
                backButtonDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
            }

            val backButton = actionBarView!!.findViewById<ImageView>(R.id.arrow_holder)
            backButton.setImageDrawable(backButtonDrawable)

            val title = actionBarView!!.findViewById<TextView>(R.id.title)
            title.setTextColor(mainColor)

            val llButtonsHolder = actionBarView!!.findViewById<LinearLayout>(R.id.llButtonsHolder)
            // Only ImageView children are retinted to mainColor. That covers the ICON buttons from
            // addHeaderButtons; NORMAL buttons keep their own colors.
            for (i in 0..<llButtonsHolder.childCount) {
                val childAt: View = llButtonsHolder.getChildAt(i)
                if (childAt is ImageView) {
                    val menuIconImg = childAt
                    val menuIcon = menuIconImg.drawable
                    menuIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP)
                    menuIconImg.setImageDrawable(menuIcon)
                }
            }

            if (actionBarBorderView != null) {
                if (isDarkMode) {
                    actionBarBorderView?.setBackgroundColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.custom_bootom_nav_bar_border_dark_mode
                        )
                    )
                } else {
                    actionBarBorderView?.setBackgroundColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.custom_bootom_nav_bar_border_light_mode
                        )
                    )
                }
            }
        }

        updateHeaderBorder()
    }

    /**
     * Runs only when bundleArgs is set. It reads VIEW_URL, VIEW_ID and an optional non-blank
     * TAPP_ICON into a Tab and passes it as TAB_ARGS_PARCEL to a new NewURLFragment. That fragment
     * is committed into url_fragment_container, tagged with the view id.
     */
    override fun onViewCreated(parentView: View, savedInstanceState: Bundle?) {
        val container = R.id.url_fragment_container

        if (bundleArgs != null) {
            fragmentUrl = bundleArgs!!.getString("VIEW_URL")
            viewId = bundleArgs!!.getString("VIEW_ID")
            val tab = Tab()
            tab.setUrl(fragmentUrl)
            // Every tab built here gets the same fixed tapp id.
            tab.setTappID(-800)
            tab.setLoadOnFirstShow(true)
            if ((bundleArgs!!.getString("TAPP_ICON") != null) && !bundleArgs!!.getString("TAPP_ICON")!!
                .isBlank()
            ) {
                tab.setIcon(bundleArgs!!.getString("TAPP_ICON"))
            }
            val newURLFragmentBundle = Bundle()
            newURLFragmentBundle.putParcelable("TAB_ARGS_PARCEL", tab)

            // newUrlFragment is assigned before the commit, so the delayed work and all JavaScript
            // helpers can reach it through this field.
            this.newUrlFragment = childFragmentManager.getFragmentFactory().instantiate(
                requireContext().classLoader, NewURLFragment::class.java.getName()
            )
            newUrlFragment!!.setArguments(newURLFragmentBundle)

            // commit is asynchronous, so the child's view and webView do not exist yet when this
            // call returns.
            childFragmentManager.beginTransaction().replace(
                container, newUrlFragment!!,
                viewId
            ).commit()

            // After 500 ms, the page is loaded or notified, the header is applied, and the web
            // view is resumed if it reports it is not resumed. bundleArgs is read again here with
            // !!, which holds because nothing clears it.
            Handler(Looper.getMainLooper()).postDelayed({
                this.updateContentView(bundleArgs!!)
                this.updateHeader(bundleArgs!!)

                if (newUrlFragment is NewURLFragment) {
                    if ((newUrlFragment as NewURLFragment?)!!.webView != null) {
                        if ((newUrlFragment as NewURLFragment?)!!.webView!!.isResumed != true) {
                            (newUrlFragment as NewURLFragment?)!!.webView!!.onResume()
                        }
                    }
                    (newUrlFragment as NewURLFragment?)!!.onVisible()
                }
            }, 500)
        }
    }

    /**
     * Does nothing when the header has no non-blank backButtonAction. Otherwise it runs that
     * function and falls back to onBackFallback if the page does not define it.
     */
    fun onBack() {
        if (header != null && header!!.backButtonAction != null && !header!!.backButtonAction!!.isBlank()) {
            callJavascriptFunction(header!!.backButtonAction) {
                onBackFallback()
            }
        }
    }

    /**
     * Inside IntercomThreadActivity it returns to the main view; any other host activity is
     * finished.
     */
    private fun onBackFallback() {
        if (activity is IntercomThreadActivity) {
            (activity as IntercomThreadActivity?)!!.resumeToMain()
        } else if (activity != null) {
            requireActivity().finish()
        }
    }

    /**
     * Decides between reloading the page and notifying it. The JavaScript check returns true only
     * when chayns.ready is truthy and the callback name is defined; with no callback name it tests
     * undefined. The page is notified instead of reloaded only when a callback name, a non-blank
     * CUSTOM_CONTENT and an unchanged VIEW_ID are all present, the check did not return "false",
     * and the first load has already happened.
     */
    fun updateContentView(bundleArgs: Bundle) {
        // ON_VIEW_CHANGE is copied only when present, so an earlier callback name survives bundles
        // that lack it.
        if (bundleArgs.getString("ON_VIEW_CHANGE", null) != null) {
            onViewChangeCallback = bundleArgs.getString("ON_VIEW_CHANGE")
        }
        val url = bundleArgs.getString("VIEW_URL")
        val viewId = bundleArgs.getString("VIEW_ID")
        val customContent = bundleArgs.getString("CUSTOM_CONTENT")

        if (bundleArgs.getString("OPENED_FROM") != null && !bundleArgs.getString("OPENED_FROM")!!
                .isBlank()
        ) {
            openedFromTag = bundleArgs.getString("OPENED_FROM")
        }

        if (newUrlFragment is NewURLFragment) {
            if ((newUrlFragment as NewURLFragment?)!!.webView != null) {
                (newUrlFragment as NewURLFragment?)!!.webView!!.evaluateJavascript(
                    ("(function() { if (chayns.ready && " + (if (onViewChangeCallback != null && !onViewChangeCallback!!
                            .isBlank()
                    ) onViewChangeCallback else "undefined")
                            + " !== undefined) { return true; } else { return false; } })()")
                ) { value: String? ->
                    if (onViewChangeCallback != null && customContent != null && !customContent.isBlank() && this.viewId == viewId && value != "false" && !initialLoading) {
                        if (bundleArgs.getString("ON_VIEW_CHANGE", null) != null) {
                            onViewChange(true, customContent)
                        }
                        fireOnActivateCallback(true)
                    } else {
                        // Every other case loads the URL and ends initial loading; a missing URL
                        // is only logged. Both paths then fire the onFocus visibility event.
                        if (url != null) {
                            initialLoading = false
                            (newUrlFragment as NewURLFragment?)!!.webView!!.loadUrl(url)
                        } else {
                            Log.e(
                                TAG,
                                IllegalArgumentException("Missing url"),
                                "initial loading without url",
                                LogData()
                                    .add("VIEW_ID", viewId)
                                    .add("onViewChangeCallback", onViewChangeCallback == null)
                                    .add("customContent", customContent == null || customContent.isBlank())
                                    .add("viewId", this.viewId)
                                    .add("value", value)
                                    .add("initialLoading", initialLoading)
                            )
                        }

                        fireOnActivateCallback(true)
                    }
                }
                // fragmentUrl is updated at once, before the asynchronous check returns, and only
                // when the child webView exists.
                fragmentUrl = url
            }
        }
    }

    /**
     * Repaints with the current isDarkMode. Pair it with setDarkModeOnly to switch modes.
     */
    fun updateHeaderColor() {
        initView()
    }

    /**
     * Skipped when the fragment is detached. The first INTERCOM_HEADER parcel becomes header.
     * Later parcels overwrite backButtonAction, title, image and isShowBorder only when non-null,
     * while options are always replaced, even with null. The border, back button, title, subtitle,
     * image and option buttons are then redrawn from the merged header.
     */
    fun updateHeader(bundleArgs: Bundle) {
        if (isDetached) {
            return
        }

        if (bundleArgs.getParcelable<Parcelable?>("INTERCOM_HEADER") != null) {
            val intercomHeader = bundleArgs.getParcelable<Parcelable?>("INTERCOM_HEADER") as IntercomHeader?
            if (header == null) {
                header = intercomHeader
            } else {
                if (intercomHeader!!.backButtonAction != null) {
                    header!!.backButtonAction = intercomHeader.backButtonAction
                }
                header!!.options = intercomHeader.options
                if (intercomHeader.title != null) {
                    header!!.title = intercomHeader.title
                }
                if (intercomHeader.image != null) {
                    header!!.image = intercomHeader.image
                }
                if (intercomHeader.isShowBorder != null) {
                    header!!.isShowBorder = intercomHeader.isShowBorder
                }
            }
        }

        updateHeaderBorder()

        if (actionBarView != null && header != null) {
            val backButton = actionBarView!!.findViewById<ImageView>(R.id.arrow_holder)
            // The click handler reads header at click time, so later merges change the action
            // without registering a new listener. Without an action, it falls through to the
            // activity's back dispatcher.
            backButton.setOnClickListener { view ->
                if (header!!.backButtonAction != null && !header!!.backButtonAction!!
                        .isBlank()
                ) {
                    callJavascriptFunction(header!!.backButtonAction) { onBackFallback() }
                } else {
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                }
            }


            val icon = header!!.image
            val isImageRound = icon?.isImageRound == true
            val hideImageBorder = icon?.isHideImageBorder == true

            val profileImageHolder = actionBarView!!.findViewById<CircleImageView>(R.id.profileImage_holder)
            val profileImageHolderNormal = actionBarView!!.findViewById<ImageView>(R.id.profileImage_holder_normal)
            val title = actionBarView!!.findViewById<TextView>(R.id.title)
            val subTitle = actionBarView!!.findViewById<TextView>(R.id.subTitle)

            val headerTitle = header!!.title
            if (headerTitle != null) {
                // A title with blank text is hidden, but its subtext is still handled separately
                // below.
                if (headerTitle.text == null || headerTitle.text.isNullOrBlank()) {
                    title.visibility = View.GONE
                } else {
                    title.text = headerTitle.text
                    title.setTextColor(mainColor)
                    title.visibility = View.VISIBLE

                    // A title click runs its action directly, with no fallback when the function
                    // is missing.
                    if (headerTitle.onClickAction != null && !headerTitle.onClickAction.isNullOrBlank()) {
                        title.setOnClickListener {
                            callJavascriptFunction(headerTitle.onClickAction)
                        }
                    }
                }

                if (headerTitle.subText == null || headerTitle.subText.isNullOrBlank()) {
                    subTitle.visibility = View.GONE
                } else {
                    subTitle.text = headerTitle.subText
                    subTitle.setTextColor(subTitleColor)
                    subTitle.visibility = View.VISIBLE
                }
            } else {
                title.visibility = View.GONE
                subTitle.visibility = View.GONE
            }

            val image = header!!.image
            if (image != null) {
                // A null url becomes "fa-plus", so only a blank url hides both image views at the
                // end.
                val iconText = image.url ?: "fa-plus"

                var imageGap: Int
                try {
                    // The half_pixel dimension sets both the border width and the padding. When
                    // resources cannot be reached, the error is logged and 0 is used.
                    imageGap = resources.getDimension(R.dimen.half_pixel).toInt()
                } catch (e: IllegalStateException) {
                    Log.e(
                        TAG,
                        e,
                        "IntercomThreadFragment missing context",
                        LogData()
                            .add("isInitialLoading", initialLoading),
                    )
                    imageGap = 0
                }
                // The default edge color is a faint translucent tint matching the mode.
                // hideImageBorder replaces it with fully transparent.
                var additionalColor = Color.parseColor(if (isDarkMode) "#14FFFFFF" else "#14000000")

                if (hideImageBorder) {
                    //Fully transparent so that no border is visible
                    additionalColor = ContextCompat.getColor(requireActivity(), R.color.fully_transparent)
                }

                // Round images use the CircleImageView with a border imageGap wide. Other images
                // use the plain ImageView, with the tint as background and imageGap padding on
                // each side. The holder that is not used is hidden.
                if (isImageRound) {
                    setIconIntoView(profileImageHolder, iconText)
                    profileImageHolder.visibility = View.VISIBLE
                    profileImageHolderNormal.visibility = View.GONE
                    profileImageHolder.setBorderColor(additionalColor)
                    profileImageHolder.setBorderWidth(imageGap)

                    if (image.onClickAction != null && !image.onClickAction.isNullOrBlank()) {
                        profileImageHolder.setOnClickListener {
                            callJavascriptFunction(image.onClickAction)
                        }
                    }
                } else {
                    if (!iconText.isBlank()) {
                        setIconIntoView(profileImageHolderNormal, iconText)
                    }
                    profileImageHolderNormal.visibility = View.VISIBLE
                    profileImageHolder.visibility = View.GONE
                    profileImageHolderNormal.setBackgroundColor(additionalColor)
                    profileImageHolderNormal.setPadding(imageGap, imageGap, imageGap, imageGap)

                    if (image.onClickAction != null && !image.onClickAction.isNullOrBlank()) {
                        profileImageHolderNormal.setOnClickListener {
                            callJavascriptFunction(image.onClickAction)
                        }
                    }
                }
                // A blank url hides both holders after they have been set up.
                if (iconText.isBlank()) {
                    profileImageHolderNormal.visibility = View.GONE
                    profileImageHolder.visibility = View.GONE
                }
            }

            val options = header!!.options
            if (options != null) {
                addHeaderButtons(options)
            }
        }
    }

    /**
     * Only a non-null isShowBorder changes anything: true shows the border and false hides it.
     * Each write happens only when the visibility differs. Without a header or a flag, the border
     * keeps its current state.
     */
    private fun updateHeaderBorder() {
        if (actionBarBorderView != null) {
            if (header != null && header!!.isShowBorder != null) {
                if (actionBarBorderView!!.visibility != View.VISIBLE && header!!.isShowBorder!!) {
                    actionBarBorderView?.visibility = View.VISIBLE
                } else if (actionBarBorderView!!.visibility != View.GONE && (header == null || header!!.isShowBorder == null || !header!!.isShowBorder!!)) {
                    actionBarBorderView?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Strips a leading data: prefix up to the first comma, so "data:image/png;base64,AAAA" becomes
     * "AAAA". A valid URL is then loaded into the view by Coil; otherwise a string that
     * StaticMethods.isBase64 accepts is decoded to a bitmap. Any other value leaves the view
     * unchanged.
     */
    private fun setIconIntoView(iconImage: ImageView?, icon: String?) {
        var icon: String? = icon
        if (icon != null && !icon.isBlank()) {
            val m = Pattern.compile("^(data:.+?,)").matcher(icon)

            if (m.find()) {
                val dataPrefix = m.group()
                icon = icon.replace(dataPrefix, "")
            }
        }
        if (URLUtil.isValidUrl(icon)) {
            val imageLoader = Coil.imageLoader(iconImage!!.context)
            val request = ImageRequest.Builder(iconImage.context)
                .data(icon)
                .target(iconImage)
                .build()
            imageLoader.enqueue(request)
        } else if (StaticMethods.isBase64(icon)) {
            try {
                // Decode errors are printed, and the view keeps its previous image.
                val imageAsBytes = Base64.decode(icon, Base64.DEFAULT)
                iconImage!!.setImageBitmap(
                    BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs on the main thread through a post. A name without a trailing ")" gets "()" appended, so
     * "doIt" runs as "doIt()" while "doIt(1)" runs as is. With onErrorCallback, it first checks
     * whether the expression is defined and runs the fallback unless the result is "true". Without
     * a callback, the code runs directly. Nothing happens when the child is not a NewURLFragment
     * or has no webView.
     */
    private fun callJavascriptFunction(action: String?, onErrorCallback: (() -> Unit)? = null) {
        if (newUrlFragment is NewURLFragment) {
            if ((newUrlFragment as NewURLFragment?)!!.webView != null) {
                Handler(Looper.getMainLooper()).post {
                    val endTag = if (action?.trim { it <= ' ' }?.endsWith(")") == true) "" else "()"

                    if (onErrorCallback != null) {
                        (newUrlFragment as NewURLFragment?)!!.webView!!.evaluateJavascript(
                            "if (" + action + " !== undefined) {true} else {false}"
                        ) { value: String? ->
                            if ("true" == value) {
                                (newUrlFragment as NewURLFragment?)!!.webView!!.evaluateJavascript(
                                    action + endTag,
                                    null
                                )
                            } else {
                                onErrorCallback.invoke()
                            }
                        }
                    } else {
                        (newUrlFragment as NewURLFragment?)!!.webView!!.evaluateJavascript(
                            action + endTag,
                            null
                        )
                    }
                }
            }
        }
    }

    /**
     * Tells the page it gained focus (onFocus) or lost it (onLeave). The call is ignored when
     * there is no child webView.
     */
    fun fireOnActivateCallback(show: Boolean) {
        if (newUrlFragment is NewURLFragment) {
            if ((newUrlFragment as NewURLFragment?)!!.webView != null) {
                if (show) {
                    (newUrlFragment as NewURLFragment?)!!.webView!!.chaynsWebView.tappVisibilityChanged("onFocus")
                } else {
                    (newUrlFragment as NewURLFragment?)!!.webView!!.chaynsWebView.tappVisibilityChanged("onLeave")
                }
            }
        }
    }

    /**
     * Builds a call to the stored callback with an open flag and an optional extra argument. For
     * example, callback cb with show true and customContent {a:1} gives cb({ "open":true },
     * {a:1}). The command ends in ")", so callJavascriptFunction adds no parentheses.
     */
    fun onViewChange(show: Boolean, customContent: String?) {
        if (onViewChangeCallback == null) {
            return
        }
        this.isOnViewChangeState = show

        val callbackCommand = onViewChangeCallback + "({ \"open\":" + (if (show) "true" else "false") + " }"
        val command = if (customContent != null && !customContent.isBlank()) callbackCommand + ", " + customContent else callbackCommand
        callJavascriptFunction(command + ")")
    }

    /**
     * Rebuilds the buttons from scratch in option order. ICON buttons become square ImageViews of
     * buttonSize, drawn from their text by FAIconManager in mainColor. NORMAL buttons become text
     * Buttons three sizes wide and 1.5 high; a size of 40 px gives 120 x 60. Options without a
     * button or with any other type are skipped, and without an activity the container is only
     * cleared.
     */
    private fun addHeaderButtons(options: ArrayList<IntercomOption>) {
        val llButtonsContainer = actionBarView!!.findViewById<LinearLayout>(R.id.llButtonsHolder)
        val iconStyle = Iconify.FAIconStyle.REGULAR

        val buttonSize: Int? = activity?.resources?.getDimension(R.dimen.actionbar_icon_button_size)?.toInt()

        val buttonMargin = activity?.resources?.getDimension(R.dimen.actionbar_icon_button_margin)?.toInt()

        //Clear any display buttons before trying to add new ones.
        llButtonsContainer.removeAllViews()

        if (buttonSize != null && buttonMargin != null) {
            for (i in options.indices) {
                val currentOption = options[i]
                val currentButton = currentOption.button

                if (currentButton != null) {
                    if (currentButton.type == IntercomButton.BUTTON_TYPE.ICON.ordinal) {
                        val currentIcon = ImageView(activity)

                        val layoutParams = LinearLayout.LayoutParams(buttonSize, buttonSize)
                        layoutParams.setMargins(buttonMargin, 0, buttonMargin, 0)

                        currentIcon.setPadding(0, 0, 0, 0)

                        // ICON buttons must have non-null text, which names the icon to draw.
                        val iconText = currentButton.text!!
                        val isBigIcon = false

                        val currentIconImage = this.iconAsBitmap(iconText, isBigIcon, false, iconStyle)
                        currentIcon.setImageDrawable(BitmapDrawable(resources, currentIconImage))
                        currentIcon.setOnClickListener {
                            if (currentOption.action != null && !currentOption.action.isNullOrBlank()) {
                                callJavascriptFunction(currentOption.action)
                            }
                        }
                        llButtonsContainer.addView(currentIcon, layoutParams)
                    } else if (currentButton.type == IntercomButton.BUTTON_TYPE.NORMAL.ordinal) {
                        val currentButtonView = Button(activity)

                        val layoutParams =
                            LinearLayout.LayoutParams(
                                buttonSize * 3,
                                (buttonSize * 1.5f).toInt()
                            )
                        layoutParams.setMargins(buttonMargin, 0, buttonMargin, 0)

                        currentButtonView.setPadding(0, 0, 0, 0)
                        currentButtonView.setBackgroundColor(SlitteApp.getDefaultColorSchemeColor())
                        currentButtonView.text = currentButton.text
                        currentButtonView.setTextColor(Color.WHITE)
                        // Clearing transformationMethod shows the text in its given case instead
                        // of the button's default transformation.
                        currentButtonView.transformationMethod = null
                        currentButtonView.setOnClickListener {
                            if (currentOption.action != null && !currentOption.action.isNullOrBlank()) {
                                callJavascriptFunction(currentOption.action)
                            }
                        }
                        llButtonsContainer.addView(currentButtonView, layoutParams)
                    }
                }
            }
        }
    }

    /**
     * Returns null when there is no app context or when rendering fails. Otherwise the icon is
     * drawn square at actionbar_icon_button_size in mainColor.
     */
    private fun iconAsBitmap(iconName: String, bigIcon: Boolean, withShadow: Boolean, style: Iconify.FAIconStyle?): Bitmap? {
        val context = SlitteApp.getAppContext() ?: return null

        try {
            val size =
                resources.getDimensionPixelSize(if (bigIcon) R.dimen.actionbar_icon_button_size else R.dimen.actionbar_icon_button_size)
            return FAIconManager.getInstance(context).getBitmap(
                context, iconName, style, size, size, mainColor, withShadow
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    companion object {
        /**
         * Tag used by every Log.e call in this class.
         */
        private val TAG: String = IntercomThreadFragment::class.java.getName()

        fun newInstance(param1: String?, param2: String?): IntercomThreadFragment {
            val fragment = IntercomThreadFragment()
            val args = Bundle()
            fragment.setArguments(args)
            return fragment
        }
    }
}
