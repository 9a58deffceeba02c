/*
 * Builds and runs a drop-down menu for choosing which account the app acts as: the signed-in
 * person's main account, an incognito entry for the same person, and the accounts that person
 * guards. The second constructor builds the whole view tree once. It inserts a transparent
 * full-screen catcher and the menu box into the supplied container rather than into this layout.
 * The rows live in accountsList, fullAccountsList is what the search filter scans, and
 * filteredArrayAccounts holds the current matches, so a click maps a filtered position back to a
 * full-list position. fetchGuardedAccounts loads guarded accounts over HTTP, setListViewAdapter
 * rebuilds and sizes the list, setCurrentAccount records the chosen index and the previous one,
 * and every switch ends in onItemClick, which closes the menu and asks the activity to reload.
 */
package com.Renrivo.android.slitte.components

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.webkit.ValueCallback
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Filter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import coil.load

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.sdk.login.tobit.models.AccountType
import com.Renrivo.android.sdk.login.tobit.models.GuardedAccount
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.ColorMode
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.util.TextStrings
import com.renrivo.javaLogger.Log

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray

/**
 * Menu for switching between the main, the incognito and the guarded accounts
 */
class AccountsMenu : RelativeLayout {
    /**
     * Set in both constructors from the view's own context and used for resources, inflation and
     * system services.
     */
    private val mContext: Context
    /**
     * Colors read by the adapter rows and the menu chrome; updateLayout seeds them from light-mode
     * resources and setBackgroundColor replaces them.
     */
    var containerBackgroundColor: Int = 0
    var nameBackgroundColor: Int = 0
    var iconColor: Int = 0
    var textColor: Int = 0
    /**
     * Parent that receives the catcher layer and the menu box; when it is null nothing is attached
     * and the menu never appears on screen.
     */
    var mainContainer: ViewGroup? = null
    private var circleImageView: CircleImageView? = null
    /**
     * Index into accountsList of the active account, changed through setCurrentAccount so that the
     * previous index lands in lastSelectedAccount.
     */
    private var currentAccount: Int = 0
    /**
     * Unfiltered rows in display order; updateLayout puts the main account at index 0 and
     * incognito at index 1, which switchAccount and the token-failure fallback rely on.
     */
    internal var accountsList: ArrayList<GuardedAccount>? = null
    /**
     * Matches of the latest search; it is empty when no search is active or nothing matched, and
     * the click handler and getView use its emptiness to decide whether a position must be mapped
     * back into accountsList.
     */
    internal var filteredArrayAccounts = ArrayList<GuardedAccount>()
    var mAdapter: SubAccountsArrayAdapter? = null
    /**
     * Full-screen transparent layer behind the menu; tapping it closes the menu.
     */
    var fillerLayout: LinearLayout = LinearLayout(context)
    var accountsListView: ListView = ListView(context)
    /**
     * Vertical box holding the arrow, switch label, search field, list, add row and logout row, in
     * that order.
     */
    internal var contentLayout = LinearLayout(context)
    internal var switchTextView: TextView? = null
    private lateinit var findImageView: ImageView
    /**
     * Loaded by setAnimations with 200 ms timing; only the list's out animation has a listener,
     * which sets the box to GONE when it ends.
     */
    var listviewOutAnimation: Animation? = null
    var listviewInAnimation: Animation? = null
    var fillerLayoutOutAnimation: Animation? = null
    var fillerLayoutInAnimation: Animation? = null
    /**
     * False until the first show() after construction or onResume; show() uses it to run its
     * one-time preparation.
     */
    var mWasShown: Boolean = false
    private lateinit var editTextFrameLayout: FrameLayout
    private lateinit var searchEditText: EditText
    /**
     * List height in pixels once more than four accounts are listed.
     */
    internal var menuMaxHeight: Int = 0
    private var menuWidth: Int = 0
    /**
     * The filter scans this list and an empty query restores it; setListViewAdapter points it at
     * accountsList, so afterwards both name the same list object.
     */
    internal var fullAccountsList: ArrayList<GuardedAccount>? = null
    internal var listviewParams: LinearLayout.LayoutParams? = null
    private var addAccountView: View? = null
    private var logoutView: LinearLayout? = null
    private var plusTextView: TextView? = null
    private var arrowView: ImageView? = null
    private var logoutButton: Button? = null
    /**
     * Index that was active before the latest setCurrentAccount; wasMainUser and currentUser read
     * it.
     */
    var lastSelectedAccount: Int = 0
        get() = field

    /**
     * Shifts the old index into lastSelectedAccount before storing the new one: calls with 3 and
     * then 0 leave current 0 and last 3. No range check happens here; isMainUser and
     * getCurrentAccount check bounds when they read.
     */
    internal fun setCurrentAccount(currentAccount: Int) {
        this.lastSelectedAccount = this.currentAccount
        this.currentAccount = currentAccount
    }

    /**
     * Constructor with context and attributes
     *
     * @param _context  current context
     * @param attrs attribute set
     */
    constructor(_context: Context?, attrs: AttributeSet?) : super(_context, attrs) {
        // Only the context is stored on this path; no views, list or animations are built, so the
        // instance has no menu content.
        this.mContext = context
    }

    /**
     * Constructor with context and main container for panels
     *
     * @param _context       current context
     * @param _mainContainer container for sub menu
     */
    constructor(_context: Context, _mainContainer: ViewGroup?) : super(_context) {
        this.mContext = context

        // mainContainer must be set before updateLayout, which adds the catcher and the menu box
        // to it; the box then starts GONE so it appears only through show().
        mainContainer = _mainContainer
        updateLayout()
        setAnimations()
        contentLayout.visibility = View.GONE
    }

    private fun updateLayout() {
        // Starting colors always come from light-mode resources; setDefaultBackgroundColor at the
        // end swaps in dark values when needed.
        textColor = ContextCompat
                .getColor(mContext, R.color.more_bottom_text_color_light_mode)
        iconColor = ContextCompat
                .getColor(mContext, R.color.custom_bootom_nav_bar_inactive_light_mode)
        containerBackgroundColor = ContextCompat
                .getColor(mContext, R.color.more_bottom_background_name_color_light_mode)
        nameBackgroundColor = ContextCompat.getColor(mContext,
                R.color.more_bottom_background_name_color_light_mode)

        // A fresh empty list, so the check further down adds the main and incognito entries every
        // time this runs.
        accountsList = ArrayList()
        val fillerLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        // Fully transparent, so the catcher only intercepts taps outside the menu without dimming
        // the screen.
        fillerLayout.setBackgroundColor(Color.parseColor("#00000000"))
        fillerLayout.setOnClickListener { hide() }
        mainContainer?.addView(
                fillerLayout,
                fillerLayoutParams
        )

        accountsListView.divider = null
        // The handler and runnable show the activity's wait cursor only if a switch takes longer
        // than one second; each branch removes the pending runnable once the outcome is known.
        val h = Handler(Looper.getMainLooper())
        val runnable = Runnable {
            if (SlitteActivity.getInstance() != null)
                (SlitteActivity.getInstance() as BaseFragmentActivity).showWaitCursor()
        }

        /**
         * on account item has been clicked
         */
        accountsListView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            h.removeCallbacks(runnable)
            // Removing before posting keeps a single pending wait-cursor request when items are
            // tapped quickly.
            h.postDelayed(runnable, 1000)
            var refPosition = position
            var guardedAccount = accountsList?.get(position)
            // Captured before any change, this is the account active before the tap; it is used to
            // recognize a tap on the entry that is already active.
            val currentAccount = accountsList?.get(this.currentAccount)
            // During a search, position indexes the filtered rows, so the account is taken from
            // there and refPosition is translated back to its index in accountsList by person id
            // and account type.
            if (!filteredArrayAccounts.isEmpty()) {
                val filteredAccount = filteredArrayAccounts[position]
                guardedAccount = filteredAccount
                val filteredAccountId = filteredAccount.personId!!
                refPosition = getIndexById(filteredAccountId, filteredAccount.accountType)!!
            }
            // A guarded account whose stored expiry has passed is selected and the activity
            // reloaded at once, skipping the token request and the branches below.
            if (!guardedAccount?.guardedAccountData?.expires.isNullOrEmpty() && LoginManager.instance.isGuardedTokenExpired(guardedAccount?.guardedAccountData?.expires!!)) {
                setCurrentAccount(refPosition)
                hide()
                SlitteActivity.getInstance()?.reloadOnSwitchedAccount()
            } else {
                // Main and incognito share one person id, so position and type are compared as
                // well; only an exact match counts as re-tapping the active account.
                if (guardedAccount?.personId == LoginManager.instance.currentPersonId && refPosition == this.currentAccount && guardedAccount?.accountType == currentAccount?.accountType) {
                    h.removeCallbacks(runnable)
                    //user has clicked on the currently active account
                    SlitteActivity.getInstance()?.onSelectTabEvent(OnSelectTapEvent(552789, null, OnSelectTapEvent.TapEventType.TAPPID, false))
                } else if (guardedAccount?.accountType == AccountType.INCOGNITO || guardedAccount?.accountType == AccountType.MAIN) {
                    // Own accounts switch without a network round trip.
                    setCurrentAccount(refPosition)
                    h.removeCallbacks(runnable)
                    onItemClick()
                } else {
                    // Guarded accounts need a token first. On success the tapped index becomes
                    // current; on failure index 0, which updateLayout fills with the main account.
                    // onItemClick runs in both cases.
                    LoginManager.instance.requestGuardedPersonToken(accountsList?.get(refPosition)?.personId!!) { result ->
                        if (result) {
                            setCurrentAccount(refPosition)
                        } else {
                            setCurrentAccount(0)
                        }
                        h.removeCallbacks(runnable)
                        onItemClick()
                    }
                }
            }
        }
        // Children may draw outside the box, which the arrow needs because its negative top margin
        // places it above the box.
        contentLayout.setClipChildren(false)
        contentLayout.setClipToPadding(false)
        contentLayout.setOrientation(1);
        @ColorInt val startColor = ContextCompat.getColor(mContext, R.color.account_menu_background)
        contentLayout.setBackgroundColor(startColor)

        // Sizes are fixed dp values times the system density; at density 3 the minimum width is
        // 600 px and the list height for long lists is 750 px.
        menuWidth = (200 * Resources.getSystem().displayMetrics.density).toInt()
        menuMaxHeight = (250 * Resources.getSystem().displayMetrics.density).toInt()
        val cLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The box is anchored to the parent's top end corner, 90 dp down and 20 dp in from the
        // end.
        cLayoutParams.topMargin = (90 * Resources.getSystem().displayMetrics.density).toInt()
        cLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        cLayoutParams.marginEnd = (20 * Resources.getSystem().displayMetrics.density).toInt()

        arrowView = ImageView(mContext)
        val arrowUpDrawable = ContextCompat.getDrawable(mContext, R.drawable.arrow_up)
        // mutate gives this view its own drawable state, so the tint below doesn't change other
        // users of the same resource; tinting with the container color makes the arrow read as
        // part of the box.
        arrowUpDrawable?.mutate()

        arrowUpDrawable?.setColorFilter(PorterDuffColorFilter(containerBackgroundColor, PorterDuff.Mode.SRC_ATOP))
        arrowView?.setImageDrawable(arrowUpDrawable)

        val imageViewDimension = (25 * Resources.getSystem().displayMetrics.density).toInt()
        val arrowViewParams = LinearLayout.LayoutParams(imageViewDimension, imageViewDimension)
        arrowViewParams.gravity = Gravity.END
        arrowViewParams.marginEnd = (5 * Resources.getSystem().displayMetrics.density).toInt()
        // A negative margin equal to the arrow's height lifts it fully above the box's top edge,
        // where clipping is turned off.
        arrowViewParams.topMargin = imageViewDimension * -1

        contentLayout.addView(arrowView, arrowViewParams)

        switchTextView = TextView(mContext).apply {
            this.text = TextStrings.Main.AccountsMenu.switchAccount
        }

        switchTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        switchTextView?.typeface = Typeface.DEFAULT_BOLD
        switchTextView?.setBackgroundColor(containerBackgroundColor)
        switchTextView?.gravity = Gravity.CENTER_VERTICAL
        @ColorInt val switchTextColor = ContextCompat.getColor(mContext,
                R.color.custom_bootom_nav_bar_inactive_light_mode)
        switchTextView?.setTextColor(switchTextColor)
        switchTextView?.setPadding((10 * Resources.getSystem().displayMetrics.density).toInt(), (15 * Resources.getSystem().displayMetrics.density).toInt(), 0, 0)
        val switchTextViewParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switchTextViewParams.gravity = Gravity.CENTER_VERTICAL

        // Hidden until applyAccounts makes it visible after guarded accounts are merged in.
        switchTextView?.visibility = View.GONE
        contentLayout.addView(switchTextView, switchTextViewParams)

        searchEditText = EditText(mContext)
        searchEditText.addTextChangedListener(object : TextWatcher {

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Each keystroke reruns the adapter's filter; before an adapter exists, typing has
                // no effect on the list.
                mAdapter?.filter?.filter(s)
            }

            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })

        editTextFrameLayout = FrameLayout(mContext)
        // The search row stays hidden until setListViewAdapter sees more than four accounts.
        editTextFrameLayout.visibility = View.GONE
        val editTextLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        searchEditText.background = ContextCompat.getDrawable(mContext, R.drawable.search_et_background)
        searchEditText.setTextColor(ContextCompat.getColor(mContext, R.color.custom_bootom_nav_bar_inactive_light_mode))
        searchEditText.hint = TextStrings.Main.AccountsMenu.searchAccount
        searchEditText.setHintTextColor(ContextCompat.getColor(mContext, R.color.custom_bootom_nav_bar_inactive_light_mode))
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
        // The 30 dp start padding leaves room for the 15 dp search icon, which is drawn over the
        // field 20 dp from its start.
        val paddingLeft = (30 * Resources.getSystem().displayMetrics.density).toInt()
        val paddingRight = (5 * Resources.getSystem().displayMetrics.density).toInt()
        searchEditText.setPadding(paddingLeft, searchEditText.paddingTop, paddingRight, searchEditText.paddingBottom)

        val etLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        etLayoutParams.marginStart = (10 * Resources.getSystem().displayMetrics.density).toInt()
        etLayoutParams.marginEnd = (10 * Resources.getSystem().displayMetrics.density).toInt()
        etLayoutParams.topMargin = (10 * Resources.getSystem().displayMetrics.density).toInt()
        editTextFrameLayout.addView(searchEditText, etLayoutParams)

        findImageView = ImageView(mContext)
        // Requires the activity instance to exist while the menu is built; a null instance throws
        // here.
        val bitmap = SlitteActivity.getInstance()!!.iconAsBitmap("fa-search", false, false, Iconify.FAIconStyle.REGULAR)
        findImageView.setImageBitmap(bitmap)

        val ivDimensions = (15 * Resources.getSystem().displayMetrics.density).toInt()
        val mivDimensions = (20 * Resources.getSystem().displayMetrics.density).toInt()
        val topMargin = (6 * Resources.getSystem().displayMetrics.density).toInt()
        val ivLayoutparams = FrameLayout.LayoutParams(ivDimensions, ivDimensions)
        ivLayoutparams.gravity = Gravity.CENTER_VERTICAL
        ivLayoutparams.marginStart = mivDimensions
        ivLayoutparams.topMargin = topMargin
        editTextFrameLayout.addView(findImageView, ivLayoutparams)
        contentLayout.addView(editTextFrameLayout, editTextLayoutParams)

        listviewParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        accountsListView.setPadding(0, (10 * Resources.getSystem().displayMetrics.density).toInt(), 0, (10 * Resources.getSystem().displayMetrics.density).toInt())
        // add the main and the incognito account unless the list already starts with the main account
        var shouldAddMain = accountsList?.isEmpty() == true
        if (!shouldAddMain && accountsList?.get(0)?.personId != LoginManager.instance.personID)
            shouldAddMain = true
        if (shouldAddMain) {
            val fn = LoginManager.instance.firstName ?: ""
            val ln = LoginManager.instance.lastName ?: ""
            // Main entry first, then incognito with the same person id; positions 0 and 1 are what
            // switchAccount and the guarded-token fallback assume.
            val mainAccount = GuardedAccount(fn, ln, LoginManager.instance.personID, accountType = AccountType.MAIN)
            accountsList?.add(mainAccount)
            // The incognito first name is the first non-blank initial plus a dot: first name "Ada"
            // gives "A.", an empty first name with last name "Berg" gives "B.", and both empty
            // leave it empty. The last name shows the localized incognito label.
            var letter = ""
            //Incognito account
            if (!fn.isNullOrEmpty() && fn[0].toString().isNotBlank())
                letter = fn[0].toString()
            else if (!ln.isNullOrEmpty() && ln[0].toString().isNotBlank())
                letter = ln[0].toString()
            if (letter.isNotBlank()) {
                letter += "."
            }
            val incognitoAccount = GuardedAccount(letter, TextStrings.Main.AccountsMenu.incognitoAccount, LoginManager.instance.personID, accountType = AccountType.INCOGNITO)
            accountsList?.add(incognitoAccount)

            // Set only when entries were added here; setListViewAdapter sets it again anyway.
            fullAccountsList = accountsList
        }
        contentLayout.addView(accountsListView, listviewParams)

        val li = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The add row reuses the account row layout; setBackgroundColor later fills its image with
        // a padded plus icon.
        addAccountView = li.inflate(R.layout.account_item_layout, null, false)
        circleImageView = addAccountView?.findViewById<CircleImageView>(R.id.profileImage)
        plusTextView = addAccountView?.findViewById(R.id.account_text)
        plusTextView?.text = TextStrings.Main.AccountsMenu.addAccount

        plusTextView?.setTextColor(textColor)
        val addLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        addAccountView?.setOnClickListener {
            // Sends the activity the same tap event as re-tapping the active account, plus an
            // extra query string.
            SlitteActivity.getInstance()?.onSelectTabEvent(OnSelectTapEvent(552789, "accordion=guardeddata", OnSelectTapEvent.TapEventType.TAPPID, false))
        }

        contentLayout.addView(addAccountView, addLayoutParams)
        logoutView = LinearLayout(mContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        val logoutSize = (45 * Resources.getSystem().displayMetrics.density).toInt()
        logoutButton = Button(mContext).apply {
            setOnClickListener {
                LoginManager.instance.logout(false, "Use logout button")
            }
        }
        logoutButton?.text = TextStrings.General.logout

        logoutButton?.setTextColor(Color.WHITE)
        val logoutButtonDrawable = ContextCompat.getDrawable(mContext, R.drawable.rounded_corner)
        logoutButtonDrawable?.mutate()

        // The rounded background gets its own mutated copy before being tinted with the app's main
        // color, so the shared resource keeps its look.
        logoutButtonDrawable?.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.chayns_app_main_color), PorterDuff.Mode.SRC_ATOP))
        logoutButton?.setBackground(logoutButtonDrawable)

        val logoutButtonPadding = (15 * Resources.getSystem().displayMetrics.density).toInt()
        logoutButton?.setPadding(logoutButtonPadding, 0, logoutButtonPadding, 0)

        val logoutButtonSize = (30 * Resources.getSystem().displayMetrics.density).toInt()
        val buttonLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, logoutButtonSize)
        logoutView?.addView(logoutButton, buttonLayoutParams)

        val logoutViewLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, logoutSize)
        contentLayout.addView(logoutView, logoutViewLayoutParams)

        // Minimum width of 200 dp; setListViewAdapter can widen the list up to 70% of the screen.
        contentLayout.minimumWidth = menuWidth
        // The box goes into mainContainer, not into this layout, so show and hide switch its
        // visibility directly.
        mainContainer?.addView(contentLayout, cLayoutParams)
        contentLayout.elevation = 25F
        // re-apply the menu's layout params whenever its width changes
        onSizeChange(contentLayout) {
            // Assigning the same params object again requests a new layout pass.
            contentLayout.layoutParams = cLayoutParams
        }
        // Applies dark or light colors now that every view the color pass touches exists.
        setDefaultBackgroundColor()
    }

    /**
     * updates all dynamic text based items
     */
    fun updateLanguage() {
        // Launched on the main dispatcher so the text updates run on the UI thread whichever
        // thread calls this. Only incognito entries are renamed, and the adapter isn't notified,
        // so rows show the new label once they are redrawn.
        CoroutineScope(Dispatchers.Main).launch {
            switchTextView?.text = TextStrings.Main.AccountsMenu.switchAccount
            searchEditText.hint = TextStrings.Main.AccountsMenu.searchAccount
            plusTextView?.text = TextStrings.Main.AccountsMenu.addAccount
            logoutButton?.text = TextStrings.General.logout
            accountsList?.let { list ->
                for (account in list) {
                    if (account.accountType == AccountType.INCOGNITO) {
                        account.lastname = TextStrings.Main.AccountsMenu.incognitoAccount
                    }
                }
            }
        }
    }


    /**
     * Common end of every switch: it clears the wait cursor, closes the menu and asks the activity
     * to reload for the new account. The add row is then shown only when the new current account
     * is main or incognito.
     */
    private fun onItemClick() {
        if (SlitteActivity.getInstance() != null)
            (SlitteActivity.getInstance() as BaseFragmentActivity).hideWaitCursor()
        hide()

        SlitteActivity.getInstance()?.reloadOnSwitchedAccount()

        // Launched on the main dispatcher so that the view change happens on the UI thread even
        // when this runs from a token result callback.
        CoroutineScope(Dispatchers.Main).launch {
            if (isMainUser) {
                addAccountView?.visibility = View.VISIBLE
            } else {
                addAccountView?.visibility = View.GONE
            }
        }
    }

    /**
     * Scales to a size-by-size square without filtering and without keeping the aspect ratio; the
     * cast throws ClassCastException for any drawable that isn't a BitmapDrawable.
     */
    private fun resizeDrawable(image: Drawable?, size: Int): Drawable {
        val b = (image as BitmapDrawable).bitmap
        val bitmapResized = Bitmap.createScaledBitmap(b, size, size, false)
        return BitmapDrawable(resources, bitmapResized)
    }

    /**
     * Return true if last logged in user was main (or incognito) account
     */
    fun wasMainUser(): Boolean {
        // Reads the previous index, so after switching from main (0) to a guarded account at 3,
        // this still returns true.
        val guardedAccount = accountsList?.get(lastSelectedAccount)
        return (guardedAccount?.accountType == AccountType.MAIN || guardedAccount?.accountType == AccountType.INCOGNITO)
    }

    /**
     * Return true if current logged in user is main (or incognito) account
     */
    val isMainUser: Boolean get() {
        // An out-of-range index yields false instead of throwing; accountsList itself must not be
        // null.
        return if (currentAccount < accountsList!!.size) {
            val guardedAccount = accountsList?.get(currentAccount)
            guardedAccount?.accountType == AccountType.MAIN || guardedAccount?.accountType == AccountType.INCOGNITO
        } else
            false
    }

    /**
     * Return true if current logged in user is guarded account
     */
    fun isGuardedAccount(): Boolean {
        // Unlike isMainUser there is no bounds check, so currentAccount must be a valid index here
        // and in isIncognitoAccount.
        val guardedAccount = accountsList?.get(currentAccount)
        return guardedAccount?.accountType == AccountType.GUARDED
    }

    /**
     * Return true if current logged in user is incognito account
     */
    fun isIncognitoAccount(): Boolean {
        val guardedAccount = accountsList?.get(currentAccount)
        return guardedAccount?.accountType == AccountType.INCOGNITO
    }

    /**
     * returns lastSelectedAccount data
     */
    private fun currentUser(): GuardedAccount? {
        return accountsList?.get(lastSelectedAccount)
    }

    /**
     * Fetching all guarded accounts of the current person
     *
     * @param callback called when process is finished
     */
    fun fetchGuardedAccounts(callback: ValueCallback<Boolean>?) {
        try {
            // With an expired web token this returns at once and the callback is never called.
            if (LoginManager.instance.isWebTokenExpired) return
            // Clearing the search runs the filter with an empty query, which restores the full
            // list before new data arrives.
            searchEditText.setText("")
            val url = ("https://webapi.vendor.example/accountservice/v1.0/chayns/guardian?parent="
                    + LoginManager.instance.personID + "&withNames=true")
            // A new client is built for each fetch. enqueue runs the GET asynchronously and passes
            // the result, the caller's callback and this menu to GuardedAccountsCallback.
            val client = OkHttpClient.Builder().build()
            val request = Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + LoginManager.instance.webToken)
                    .get()
                    .build();
            client.newCall(request).enqueue(GuardedAccountsCallback(callback, this))
        } catch (e: Exception) {
            e.printStackTrace()
            // When building or queueing the request throws, the current accounts are still shown
            // on the main thread and the caller receives false.
            CoroutineScope(Dispatchers.Main).launch {
                setListViewAdapter()
            }
            callback?.onReceiveValue(false)
            Log.w(TAG, e, "Get Guarded Accounts Exception")
        }

    }

    /** The request failed: the menu shows the accounts it has. */
    internal fun handleFailure() = setListViewAdapter()

    /** The person guards nobody (204): the menu shows the accounts it has. */
    internal fun handleNoContent() = setListViewAdapter()

    /** An error status: the menu shows the accounts it has. */
    internal fun handleBadResponse() = setListViewAdapter()

    /** An answer that could not be read: the menu shows the accounts it has. */
    internal fun handleResponseException() = setListViewAdapter()

    /** The merged accounts: listed under the switch text, and the caller learns that it worked. */
    internal fun applyAccounts(callback: ValueCallback<Boolean>?) {
        switchTextView?.visibility = View.VISIBLE
        setListViewAdapter()
        callback?.onReceiveValue(true)
    }

    /**
     * switch person
     */
    fun switchAccount(personId: String, incognito: Boolean) {
        // The last entry with the given person id wins. Main and incognito share the person's own
        // id, so a match at 0 or 1, or no match at all (refPosition stays 0), selects the main
        // account. If the id of the guarded entry at 4 is given, a token is requested and 4 is
        // selected on success; a failed request changes nothing and skips onItemClick.
        var refPosition = 0;
        if (!incognito) {
            accountsList?.forEachIndexed { index, guardedAccount ->
                if (guardedAccount.personId == personId)
                    refPosition = index;
            }
        }
        if (incognito) {
            // Incognito is always taken from index 1, following updateLayout's order.
            setCurrentAccount(1)
            onItemClick()
        } else {
            if (refPosition == 0 || refPosition == 1) {
                setCurrentAccount(0)
                onItemClick()
            } else {
                LoginManager.instance.requestGuardedPersonToken(personId) { result ->
                    if (result) {
                        setCurrentAccount(refPosition)
                        onItemClick()
                    }
                }
            }
        }
    }

    /**
     * Initialize the array adapter view
     */
    internal fun setListViewAdapter() {
        // Rebuilds the adapter on the current accountsList and sizes the list. More than four
        // accounts: fixed height menuMaxHeight and the search row is shown. Otherwise the height
        // is item height times count plus 20 dp; with an item height of 150 px, three accounts and
        // density 3 that is 450 + 60 = 510 px.
        fullAccountsList = accountsList
        mAdapter = SubAccountsArrayAdapter(mContext, R.layout.account_item_layout, accountsList)
        // Takes the params the list view already holds, so the height and width set below change
        // them in place.
        listviewParams = accountsListView.layoutParams as LinearLayout.LayoutParams
        if (accountsList!!.size > 4) {
            listviewParams!!.height = menuMaxHeight
            editTextFrameLayout.visibility = View.VISIBLE
        } else {
            editTextFrameLayout.visibility = View.GONE
            val singleAccountHeight = mContext.resources.getDimension(R.dimen.account_menu_item_height)
            val calculatedHeight = singleAccountHeight * accountsList!!.size
            val paddingHeight = (20 * Resources.getSystem().displayMetrics.density).toInt()
            listviewParams!!.height = calculatedHeight.toInt() + paddingHeight
        }
        accountsListView.adapter = mAdapter
        // The width comes from the widest row, raised to menuWidth and capped at 70% of the screen
        // width: widest 400 px, menuWidth 600 px and a 1080 px screen give 600 px.
        var listViewWidth = getWidestView(mContext, mAdapter!!)
        if (listViewWidth < menuWidth) {
            listViewWidth = menuWidth
        }
        val maxMenuWidth = SlitteApp.getScreenWidth() * 0.7f
        if (listViewWidth > maxMenuWidth) {
            listviewParams!!.width = maxMenuWidth.toInt()
        } else {
            listviewParams!!.width = listViewWidth
        }
        if (isMainUser) {
            addAccountView?.visibility = View.VISIBLE
        } else {
            addAccountView?.visibility = View.GONE
        }
    }

    /**
     * The light palette is used only when neither the location's color mode nor the system is
     * dark; otherwise the dark resources are used. Both paths go through setBackgroundColor.
     */
    private fun setDefaultBackgroundColor() {
        if (SlitteActivity.getInstance()?.locationColorMode != ColorManager.MODE.DARK && !SlitteApp.isDarkModeOn(mContext)) {
            setBackgroundColor(
                    ContextCompat.getColor(mContext, R.color.more_bottom_background_color_light_mode),
                    ContextCompat.getColor(mContext, R.color.more_bottom_text_color_light_mode),
                    ContextCompat.getColor(mContext, R.color.more_bottom_background_color_light_mode),
                    ContextCompat.getColor(mContext, R.color.more_bottom_background_name_color_light_mode),
                    ContextCompat.getColor(mContext, R.color.custom_bootom_nav_bar_inactive_light_mode)
            )
        } else {
            setBackgroundColor(
                    ContextCompat.getColor(mContext, R.color.more_bottom_background_name_color_dark_mode),
                    ContextCompat.getColor(mContext, R.color.more_bottom_text_color_dark_mode),
                    ContextCompat.getColor(mContext, R.color.more_bottom_background_name_color_dark_mode),
                    ContextCompat.getColor(mContext, R.color.more_bottom_background_name_color_dark_mode),
                    ContextCompat.getColor(mContext, R.color.custom_bootom_nav_bar_inactive_dark_mode)
            )
        }
    }

    /**
     * Returns a larger copy: it fills with backgroundColor, clears the inner rectangle to
     * transparent, then draws the original there. setBackgroundColor passes 0 as the color and 10
     * dp for every side, so a 48 px icon at density 3 becomes a 108 px square with a transparent
     * border.
     */
    private fun Bitmap.addPadding(
            @ColorInt backgroundColor: Int = 0xFF000000.toInt(),
            left: Int = 0,
            top: Int = 0,
            right: Int = 0,
            bottom: Int = 0
    ): Bitmap {
        val oldBitmap = this
        val newBitmap =
                Bitmap.createBitmap(
                        width + left + right,
                        height + top + bottom,
                        Bitmap.Config.ARGB_8888
                )
        val canvas = Canvas(newBitmap).apply {
            drawColor(backgroundColor)
        }
        Paint().apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }.let {
            canvas.drawRect(
                    Rect(
                            left,
                            top,
                            newBitmap.width - right,
                            newBitmap.height - bottom
                    ),
                    it
            )
        }
        canvas.drawBitmap(oldBitmap, 0 + left.toFloat(), 0 + top.toFloat(), Paint())
        return newBitmap
    }

    /**
     * Add onSizeChangeListener to this view.
     *
     * @param view     current menu item view
     * @param listener receives the new width whenever it changes
     * @return returns current view
     */
    fun onSizeChange(view: View?, listener: (x: Int) -> Unit): View? {
        // Calls the listener only when the width differs from the previous layout; changes only in
        // height or position are ignored. The listener stays attached for the view's life, and the
        // view is returned unchanged.
        val sizeChangeListener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                val width = right - left
                if (width != oldRight - oldLeft) {
                    listener.invoke(width)
                }
            }
        }
        view?.addOnLayoutChangeListener(sizeChangeListener)
        return view
    }

    /**
     * Picks a base color: nameBackgroundColor in dark mode (location or system), else
     * backgroundColor. If that equals the text color, it starts over from the default palette so
     * that text isn't drawn in its own background color. Otherwise it rebuilds the plus icon,
     * stores the new colors and refreshes the rows when any color differs, and animates the box
     * toward the container color, which is black in dark mode.
     */
    fun setBackgroundColor(@ColorInt backgroundColor: Int, @ColorInt moreBottomTextColor: Int, @ColorInt startColor: Int, @ColorInt nameBackgroundColor: Int, @ColorInt iconColor: Int) {
        var baseColor = 0
        var baseColorMode = ColorMode.COLOR_MODE_DEFAULT
        if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance()!!.locationColorMode == ColorManager.MODE.DARK) {
            baseColorMode = ColorMode.COLOR_MODE_DARK
            baseColor = nameBackgroundColor
        } else if (SlitteApp.isDarkModeOn(mContext)) {
            baseColorMode = ColorMode.COLOR_MODE_DARK
            baseColor = nameBackgroundColor
        } else {
            baseColor = backgroundColor
        }

        if (baseColor == moreBottomTextColor) {
            setDefaultBackgroundColor()
            return
        }

        val padding = (10 * Resources.getSystem().displayMetrics.density).toInt()
        val plusColor = ContextCompat.getColor(mContext, R.color.plus_image_color)
        // The plus glyph comes from the activity in plus_image_color; a null activity instance
        // throws here.
        val bitmap = SlitteActivity.getInstance()!!.iconAsBitmap("fa-plus", false, false, Iconify.FAIconStyle.REGULAR, plusColor)

        val bitmapResized = bitmap?.addPadding(0, padding, padding, padding, padding)
        val plusIcon: Drawable = BitmapDrawable(resources, bitmapResized)

        circleImageView?.setImageDrawable(plusIcon)
        circleImageView?.setBorderColor(this.iconColor)
        // Rows read these fields in getView, so notifyDataSetChanged is needed only when one of
        // them changes.
        if (this.textColor != moreBottomTextColor || this.containerBackgroundColor != baseColor || this.nameBackgroundColor != nameBackgroundColor || this.iconColor != iconColor) {

            this.textColor = moreBottomTextColor
            this.iconColor = iconColor
            this.containerBackgroundColor =
                    if (baseColorMode == ColorMode.COLOR_MODE_DARK)
                        Color.BLACK else ContextCompat.getColor(mContext, R.color.account_menu_background)
            this.nameBackgroundColor = nameBackgroundColor
            mAdapter?.notifyDataSetChanged()
        }
        // When the list view's own background is a plain color, that color is the animation's
        // start instead of startColor.
        val listColor = accountsListView.background
        var baseStartColor: Int = startColor
        if (listColor is ColorDrawable) {
            baseStartColor = listColor.color

        }
        val anim = ValueAnimator.ofObject(ArgbEvaluator(), baseStartColor, this.containerBackgroundColor)
        anim.duration = resources.getInteger(R.integer.navigation_animation_duration).toLong()
        anim.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animator -> contentLayout.setBackgroundColor(animator.animatedValue as Int) })

        // Started through the main looper so the animator runs on the UI thread.
        Handler(Looper.getMainLooper()).post(Runnable { anim.start() })

        val searchDrawable = findImageView.drawable
        searchDrawable?.mutate()
        searchDrawable?.setColorFilter(PorterDuffColorFilter(this.iconColor, PorterDuff.Mode.SRC_ATOP))

        searchEditText.background = ContextCompat.getDrawable(mContext, R.drawable.search_et_background)

        switchTextView?.setBackgroundColor(containerBackgroundColor)
        switchTextView?.setTextColor(this.iconColor)

        val arrowListDrawable = arrowView?.drawable
        arrowListDrawable?.mutate()
        arrowListDrawable?.setColorFilter(PorterDuffColorFilter(containerBackgroundColor, PorterDuff.Mode.SRC_ATOP))
        addAccountView?.setBackgroundColor(this.containerBackgroundColor)
        plusTextView?.setTextColor(this.textColor)

        // In light mode the logout row gets its own background; in dark mode it matches the
        // container.
        if (SlitteActivity.getInstance()?.locationColorMode != ColorManager.MODE.DARK && !SlitteApp.isDarkModeOn(mContext)) {
            logoutView?.setBackgroundColor(ContextCompat.getColor(mContext, R.color.accounts_menu_logout_background_light))
        } else {
            logoutView?.setBackgroundColor(containerBackgroundColor)
        }
    }

    /**
     * updates current user image
     */
    fun updateUserImage() {
        // Changes only the first row currently attached to the list, which is index 0 (the main
        // account) while the list is unfiltered and scrolled to the top. Nothing happens when the
        // list has no rows or the cached user image file is missing. Both target dimensions use
        // user_image_height, so the sampling targets a square.
        if (accountsListView.getChildAt(0) != null) {

            val view = accountsListView.getChildAt(0).findViewById<CircleImageView>(R.id.profileImage)
                    ?: return

            val fileName = FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.chaynsUserImage, "userimage.jpg")
            if (FileManager.existsFile(fileName)) {
                val file = File(fileName)
                val imgPath = file.absolutePath
                val imageWidth = SlitteApp.getAppContext()!!.resources.getDimension(R.dimen.user_image_height).toInt()
                val imageHeight = SlitteApp.getAppContext()!!.resources.getDimension(R.dimen.user_image_height).toInt()
                val bitmap = decodeSampledBitmap(imgPath, imageWidth, imageHeight)
                view.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * All four animations run 200 ms with no offset; entering ones decelerate and leaving ones
     * accelerate.
     */
    private fun setAnimations() {
        listviewInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_from_bottom)
        fillerLayoutInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in)
        listviewOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_to_top)
        fillerLayoutOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out)
        listviewInAnimation?.startOffset = 0
        listviewInAnimation?.duration = 200
        fillerLayoutInAnimation?.startOffset = 0
        fillerLayoutInAnimation?.duration = 200
        listviewOutAnimation?.startOffset = 0
        listviewOutAnimation?.duration = 200
        fillerLayoutOutAnimation?.startOffset = 0
        fillerLayoutOutAnimation?.duration = 200
        listviewOutAnimation?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            // Sets the box to GONE once the slide-out finishes, so it no longer takes taps or
            // space.
            override fun onAnimationEnd(animation: Animation) {
                contentLayout.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        fillerLayoutOutAnimation?.interpolator = AccelerateInterpolator()
        fillerLayoutInAnimation?.interpolator = DecelerateInterpolator()
        listviewOutAnimation?.interpolator = AccelerateInterpolator()
        listviewInAnimation?.interpolator = DecelerateInterpolator()
    }

    /**
     * Resets the shown state, so the next show() prepares the menu again.
     */
    fun onResume() {
        mWasShown = false
    }

    /**
     * Show current panel
     */
    fun show() {
        // The one-time preparation sets the box INVISIBLE and z to 100 so it draws above its
        // siblings. Making it visible is posted to the container's message queue, so it happens
        // after the current layout work.
        if (!mWasShown) {
            contentLayout.visibility = View.INVISIBLE
            z = 100F
            mWasShown = true
        }
        mainContainer?.bringChildToFront(this)
        mainContainer?.post {
            contentLayout.visibility = View.VISIBLE
            fillerLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Hide current panel
     */
    fun hide() {
        // Launched on the main dispatcher, so it may be called from any thread. It also hides the
        // activity's cvHeaderTextBackground and the keyboard opened by the search field.
        CoroutineScope(Dispatchers.Main).launch {
            contentLayout.visibility = View.GONE
            fillerLayout.visibility = View.GONE

            SlitteActivity.getInstance()?.cvHeaderTextBackground?.visibility = View.GONE
            val imm = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(searchEditText.windowToken, 0)
        }
    }

    /**
     * @return visibility of menu view
     */
    val isVisible: Boolean
        get() = contentLayout.visibility == View.VISIBLE


    fun setToMainAccountPosition() {
        // Goes through setCurrentAccount, so the index left behind is kept in lastSelectedAccount.
        setCurrentAccount(getMainAccountPosition())
    }

    /**
     * Returns the list position of the given account, -1 if it is missing and null without a list
     */
    private fun getIndexById(personId: String, accountType: AccountType): Int? {
        // Both id and type must match: for the person's own id, MAIN gives 0 and INCOGNITO gives 1
        // in the order updateLayout builds.
        return accountsList?.let { accountsList ->
            val match = accountsList.firstOrNull { guardedAccount ->
                guardedAccount.personId == personId && guardedAccount.accountType == accountType
            }
            accountsList.indexOf(match)
        }
    }

    private fun getMainAccountPosition(): Int {
        // Without a person id, index 0 is used.
        val guardID = LoginManager.instance.personID ?: return 0
        return getIndexById(guardID, AccountType.MAIN) ?: 0
    }

    fun getCurrentAccount(): GuardedAccount? {
        // An index at or past the list end, or one pointing at a null slot, is first reset to the
        // main account's position through setCurrentAccount, which also overwrites
        // lastSelectedAccount. accountsList must not be null.
        if (currentAccount < accountsList!!.size && accountsList?.get(currentAccount) == null) {
            setToMainAccountPosition()
        } else if (currentAccount >= accountsList!!.size)
            setToMainAccountPosition()
        return accountsList?.get(currentAccount)
    }


    /**
     * measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural width. The
     * previous row is offered back as convertView, and the FrameLayout serves only as the parent
     * for inflation. An empty adapter yields 0.
     */
    fun getWidestView(context: Context?, adapter: Adapter): Int {
        var maxWidth = 0
        var view: View? = null
        val frameLayout = FrameLayout(context!!)
        val count = adapter.count
        for (i in 0 until count) {
            view = adapter.getView(i, view, frameLayout);
            view.measure(0, 0)
            if (view.measuredWidth > maxWidth) {
                maxWidth = view.measuredWidth
            }
        }
        return maxWidth
    }

    /**
     * returns a well scaled bitmap
     */
    private fun decodeSampledBitmap(fileName: String, reqWidth: Int, reqHeight: Int): Bitmap {
        // The first pass reads only the dimensions; the second decodes at the power-of-two sample
        // size, so a large file is never decoded at full size.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(fileName, options)
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        val result = BitmapFactory.decodeFile(fileName, options)
        return result
    }

    companion object {
        /**
         * Log tag used by the menu and by its adapter.
         */
        internal val TAG = AccountsMenu::class.java.name
    }

    /**
     * Calculates scale size for bitmap
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        // Example: a 4000x3000 image for a 300x300 target gives halves of 2000x1500. The loop
        // doubles 1 to 2, 4 and 8 while both halves divided by the size stay above 300, then stops
        // at 8 because 1500/8 = 187. The decoded bitmap is 500x375.
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Keeps its own accountsList reference, separate from the menu's, which the filter swaps
     * between the full list and the matches; getCount reads that field, while the list handed to
     * ArrayAdapter stays as passed. The context must be an Activity, or the cast below throws.
     */
    inner class SubAccountsArrayAdapter(context: Context, resource: Int, accountsList: ArrayList<GuardedAccount>?) : ArrayAdapter<GuardedAccount>(context, resource, accountsList!!) {

        private var accountsList: ArrayList<GuardedAccount>? = accountsList
        private val mContext: Activity = context as Activity

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val inflater = mContext.layoutInflater
            // A new row is inflated on every call; convertView isn't reused, and the ViewHolder is
            // only stored as the row's tag.
            val rowView = inflater.inflate(R.layout.account_item_layout, mainContainer, false)
            val viewHolder = ViewHolder()

            viewHolder.ciUserProfile = rowView.findViewById(R.id.profileImage)
            if (position < accountsList!!.size) {
                // These three counts scan the whole list again for each row drawn.
                val incognitoAccountExists = (accountsList?.count { guardedAccount -> guardedAccount.accountType == AccountType.INCOGNITO } ?: 0) > 0
                val mainAccountExists = (accountsList?.count { guardedAccount -> guardedAccount.accountType == AccountType.MAIN } ?: 0) > 0
                val guardedAccountExists = (accountsList?.count { guardedAccount -> guardedAccount.accountType == AccountType.GUARDED } ?: 0) > 0
                var displayName: String? = null

                val current = accountsList!![position]
                // Marks one row only when guarded accounts exist: the incognito row when one is
                // present, else the main row. With main, incognito and two guarded accounts, only
                // the incognito row shows the line.
                val isGuardedAccount = guardedAccountExists && ((incognitoAccountExists && current.accountType == AccountType.INCOGNITO) || (!incognitoAccountExists && mainAccountExists && current.accountType == AccountType.MAIN))
                // The profile picture is requested by person id at size 100.
                val userProfileUrl = ("https://sub60.vendor.example/u/" + current.personId + "?size=100")
                try {
                    // Image loading is skipped while the activity is finishing or destroyed; Coil
                    // uses unknown_user as fallback when the data is null.
                    if (!mContext.isDestroyed && !mContext.isFinishing) {
                        if (current.accountType == AccountType.INCOGNITO)
                            viewHolder.ciUserProfile!!.load(
                                    R.drawable.incognito
                            ) {
                                allowConversionToBitmap(true)
                                fallback(R.drawable.unknown_user)
                            }
                        else
                            viewHolder.ciUserProfile!!.load(
                                    userProfileUrl
                            ) {
                                allowConversionToBitmap(true)
                                fallback(R.drawable.unknown_user)
                            }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, e, "Failed updating user image")
                }
                viewHolder.tvUserName = rowView.findViewById(R.id.account_text)
                displayName = "${current.firstname} ${current.lastname}"
                viewHolder.tvUserName?.text = displayName
                viewHolder.tvUserName?.setTextColor(textColor)
                viewHolder.vBorderLine = rowView.findViewById(R.id.vBorderLine)
                viewHolder.llContent = rowView.findViewById(R.id.llContent)
                if (isGuardedAccount) {
                    viewHolder.vBorderLine?.visibility = View.VISIBLE
                    val layoutParams = viewHolder.vBorderLine?.layoutParams
                    // The separator takes the content block's declared width; the !! throws if
                    // that block or its params are missing.
                    if (layoutParams != null) layoutParams.width = viewHolder.llContent?.layoutParams?.width!!
                } else {
                    viewHolder.vBorderLine?.visibility = View.GONE
                }
                // Bold marks the active account. Main and incognito share the person id, so
                // comparing positions picks the right one; during a search, the row's own index in
                // accountsList is compared instead.
                if (current.personId == LoginManager.instance.currentPersonId) {
                    val refPosition = currentAccount
                    if (filteredArrayAccounts.isEmpty()) {
                        if (position == currentAccount) {
                            viewHolder.tvUserName?.typeface = Typeface.DEFAULT_BOLD
                        }
                    } else {
                        val filteredAccountId = current.personId!!
                        val id = getIndexById(filteredAccountId, current.accountType)
                        if (id != null) {
                            if (id == refPosition) {
                                viewHolder.tvUserName?.typeface = Typeface.DEFAULT_BOLD
                            }
                        }
                    }
                }

            }

            rowView.tag = viewHolder

            return rowView
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                /**
                 * Runs on the filter's worker thread and matches the query as a case-insensitive
                 * substring of "first last", so "a b" matches "Ada Berg". An empty or null query
                 * yields no matches.
                 */
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    val results = FilterResults()
                    val matches = ArrayList<GuardedAccount>()
                    if (!constraint.isNullOrEmpty()) {
                        fullAccountsList?.forEach { account ->
                            if ("${account.firstname} ${account.lastname}".contains(constraint, ignoreCase = true)) {
                                matches.add(account)
                            }
                        }
                    }
                    results.values = matches
                    results.count = matches.size
                    return results
                }

                @Suppress("UNCHECKED_CAST")
                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    // Runs on the UI thread. An empty query clears filteredArrayAccounts and
                    // restores the full list. Otherwise the matches become both the row source and
                    // filteredArrayAccounts; a query without matches shows an empty list.
                    val matches = results?.values as? ArrayList<GuardedAccount> ?: ArrayList()
                    filteredArrayAccounts = matches
                    // an empty search shows all accounts again
                    setAccountsList(if (constraint.isNullOrEmpty()) fullAccountsList else matches)
                    notifyDataSetChanged()
                }
            }
        }

        fun setAccountsList(nextAccountsList: ArrayList<GuardedAccount>?) {
            accountsList = nextAccountsList
        }

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * The count follows whichever list setAccountsList swapped in, not the list ArrayAdapter
         * was built with.
         */
        override fun getCount(): Int = accountsList?.size ?: 0

        inner class ViewHolder {
            var ciUserProfile: CircleImageView? = null
            var tvUserName: TextView? = null
            var vBorderLine: View? = null
            var llContent: LinearLayout? = null
        }

    }
}
