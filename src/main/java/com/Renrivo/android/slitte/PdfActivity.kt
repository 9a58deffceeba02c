/*
 * Shows a PDF, whose URI string arrives in an intent extra, inside a PDFView, and offers share and
 * print actions from the options menu. onCreate sets the dark-mode flag first.
 * handleSupportActionBar, handleStatusBar and onCreateOptionsMenu all read that flag to pick their
 * colors. The URI string is kept in pdfFileUri so that printFile and fireShareIntent later act on
 * the same file that was displayed. The PDFView calls back into this activity for page changes,
 * load completion and page errors, and on load the document's bookmark tree is written to the
 * debug log.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.FileViewHelper
import com.Renrivo.android.slitte.adapters.PdfPrintAdapter
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import com.shockwave.pdfium.PdfDocument
import com.renrivo.javaLogger.Log
import java.io.File
import java.net.MalformedURLException
import java.net.URL

class PdfActivity : AppCompatActivity(), OnPageErrorListener, OnLoadCompleteListener, OnPageChangeListener {
	private var pageNumber = 0
	private lateinit var fileViewHelper: FileViewHelper
	private var pdfView: PDFView? = null
	private var isDarkMode = false
	private var downloadSucceed = true
	/**
	 * Raw string from the INTENT_FILE_URL extra; it stays empty when that extra is missing, and
	 * printing and sharing parse it again.
	 */
	private var pdfFileUri: String? = ""
	private var pdfFileName = ""

	companion object {

		const val INTENT_FILE_URL = "INTENT_FILE_URL"
		const val INTENT_FILE_NAME = "INTENT_FILE_NAME"
		private val TAG: String = PdfActivity::class.java.name
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_pdf)

		initAndroid5()

		// Dark mode is on when SlitteActivity reports a DARK location color mode or the app-wide
		// setting is dark; without a SlitteActivity instance only the app setting decides.
		isDarkMode = SlitteActivity.getInstance()?.getLocationColorMode() == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(this)

		fileViewHelper = FileViewHelper(this, null)

		pdfFileName = intent.getStringExtra(INTENT_FILE_NAME) ?: ""
		// Keeps only the bare name, so "report.pdf" becomes "report"; this must run before
		// handleSupportActionBar, which uses it as the title.
		pdfFileName = File(pdfFileName).nameWithoutExtension

		handleSupportActionBar(isDarkMode)
		handleStatusBar(isDarkMode)

		pdfView = findViewById(R.id.pdfView)

		val stringUriToPdfFile = intent.getStringExtra(INTENT_FILE_URL)

		if (stringUriToPdfFile != null) {
			pdfFileUri = stringUriToPdfFile
		}

		val uriToPdfFile = Uri.parse(stringUriToPdfFile)

		this.displayFromUri(uriToPdfFile)
	}

	/**
	 * Opens at page index 0 with spacing 10 between pages and registers this activity for
	 * page-change, load and page-error callbacks.
	 */
	private fun displayFromUri(uri: Uri?) {
		pdfView!!.fromUri(uri)
			.defaultPage(0)
			.onPageChange(this)
			.enableAnnotationRendering(true)
			.onLoad(this)
			.scrollHandle(DefaultScrollHandle(this))
			.spacing(10)
			.onPageError(this)
			.load()
	}

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menuInflater.inflate(R.menu.menu_pdf, menu)
		menu?.apply {
			// Tints every inflated icon, white in dark mode and the default scheme color
			// otherwise.
			for (index in 0 until size()) {
				getItem(index).apply {
					if (isDarkMode) {
						setDrawableColor(icon, Color.WHITE)
					} else {
						setDrawableColor(icon, SlitteApp.getDefaultColorSchemeColor())
					}
				}
			}
		}

		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home ->
				onBackPressedDispatcher.onBackPressed()

			R.id.shareFile -> {
				// Share and print are skipped while downloadSucceed is false, but the click still
				// counts as handled.
				if (!this.downloadSucceed) {
					return true
				}
				fireShareIntent()
			}

			R.id.printFile -> {
				if (!this.downloadSucceed) {
					return true
				}
				printFile()
			}
		}
		return true
	}

	private fun printFile() {
		try {
			val printManager = getSystemService(PRINT_SERVICE) as PrintManager
			val jobName = "Document"
			// Any failure while building the adapter or starting the print job is logged rather
			// than thrown.
			val printAdapter = PdfPrintAdapter(this.pdfFileUri!!)
			printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
		} catch (e: Exception) {
			Log.e(TAG, e)
		}
	}

	private fun fireShareIntent() {
		val target = Intent(Intent.ACTION_SEND)

		val intent = Intent.createChooser(target, "Share File")

		// Each activity that resolves the chooser intent gets read and write access to the PDF's
		// URI before the file is handed to the helper.
		val resInfoList = this.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

		pdfFileUri?.let { path ->
			val uri = Uri.parse(path)

			for (resolveInfo in resInfoList) {
				val packageName = resolveInfo.activityInfo.packageName
				grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
			}

			// The helper receives a File built from the URI's path component, so a URI with no
			// path shares nothing.
			uri.path?.let {
				fileViewHelper.shareFile(File(it), "application/pdf")
			}
		}
	}

	override fun onPageError(page: Int, t: Throwable?) {
		Log.e(TAG, "Cannot load page $page")
	}

	override fun loadComplete(nbPages: Int) {
		printBookmarksTree(pdfView!!.tableOfContents, "-")
	}

	/**
	 * Listener for response to user swiping between pages in document
	 *
	 * @param page The new page number
	 * @param pageCount  Total number of pages
	 */
	override fun onPageChanged(page: Int, pageCount: Int) {
		pageNumber = page
	}

	/**
	 * Logs the bookmark tree, prefixing each nesting level with one more separator
	 */
	private fun printBookmarksTree(tree: List<PdfDocument.Bookmark>, sep: String) {
		for (b in tree) {
			// For example, a top-level bookmark "Intro" at page index 0 logs "- Intro, p 0", and
			// each of its children logs with "--".
			Log.d(TAG, String.format("%s %s, p %d", sep, b.title, b.pageIdx))
			if (b.hasChildren()) {
				printBookmarksTree(b.children, "$sep-")
			}
		}
	}

	private fun initAndroid5() {
		// Returns at once on API 23 and later. Older versions get a translucent status bar, and
		// the container is padded at the top by the status bar height plus the action bar height.
		// For example, 24 px plus 56 px gives 80 px.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return
		}

		val linearLayout = this.findViewById<LinearLayout>(R.id.llFragmentContainer)
		var endPadding = SlitteApp.getStatusBarHeightNew(this)

		val tv = TypedValue()
		val window = this.window
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
		window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

		// actionBarSize resolves to a complex dimension, which is converted to pixels for the
		// current display metrics.
		if (this.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			val actionbarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
				this.resources.displayMetrics)
			endPadding += actionbarHeight
		}

		linearLayout?.setPadding(0, endPadding, 0, 0)
	}

	private fun handleSupportActionBar(isDarkMode: Boolean) {
		if (this.supportActionBar == null) {
			return
		}

		// Outside the chayns app only the toolbar color is applied, and the method returns before
		// the title and back icon are set.
		if (!SlitteApp.isChaynsApp()) {
			this.supportActionBar?.setBackgroundDrawable(ColorDrawable(ColorManager.getINSTANCE().toolbar))
			return
		} else {
			if (isDarkMode) {
				supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode)))
			} else {
				supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode)))
			}
		}

		val backIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)

		val s = SpannableString(pdfFileName)

		// The title color and the back arrow tint always match: the scheme color in light mode and
		// white in dark mode.
		if (SlitteApp.isChaynsApp() && !isDarkMode) {
			s.setSpan(ForegroundColorSpan(SlitteApp.getDefaultColorSchemeColor()), 0, s.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
			backIcon?.let {
				setDrawableColor(it, SlitteApp.getDefaultColorSchemeColor())
			}
		} else if (SlitteApp.isChaynsApp() && isDarkMode) {
			s.setSpan(ForegroundColorSpan(Color.WHITE), 0, s.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
			backIcon?.let {
				setDrawableColor(it, Color.WHITE)
			}
		} else {
			s.setSpan(ForegroundColorSpan(ColorManager.getINSTANCE().menuActiveIcon), 0, s.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
			backIcon?.let {
				it.setColorFilter(ColorManager.getINSTANCE().menuActiveIcon, PorterDuff.Mode.SRC_ATOP)
				setDrawableColor(it, ColorManager.getINSTANCE().menuActiveIcon)
			}
		}

		// Size 22 is in dip because the second argument is true; both spans cover the whole title.
		s.setSpan(AbsoluteSizeSpan(22, true), 0, s.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
		s.setSpan(TypefaceSpan("sans-serif"), 0, s.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
		this.supportActionBar?.setHomeAsUpIndicator(backIcon)

		this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
		this.supportActionBar?.title = s
	}

	private fun setDrawableColor(icon: Drawable?, color: Int) {
		// From API 29 the tint uses BlendModeColorFilter, and earlier versions use the PorterDuff
		// overload; both apply SRC_ATOP, so the icon keeps its own alpha.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			icon?.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
		} else {
			icon?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
		}
	}

	private fun handleStatusBar(isDarkMode: Boolean) {
		// The status bar follows the same three color cases as the action bar, then its text color
		// is switched to match dark mode.
		if (SlitteApp.isChaynsApp() && !isDarkMode) {
			SlitteApp.setStatusBarColor(this, ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode))
		} else if (SlitteApp.isChaynsApp() && isDarkMode) {
			SlitteApp.setStatusBarColor(this, ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode))
		} else {
			SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().toolbar)
		}
		SlitteApp.setStatusBarTextColor(this, isDarkMode)
	}

	private fun getFileNameFromURL(url: String?): String {
		if (url == null) {
			return ""
		}
		try {
			url.let {
				val resource = URL(it)
				val host = resource.host
				if (host.isNotEmpty() && it.endsWith(host)) {
					// handle ...example.com
					return ""
				}
			}
		} catch (e: MalformedURLException) {
			return ""
		}

		val startIndex = url.lastIndexOf('/') + 1
		val length = url.length

		// find end index for ?
		var lastQMPosition = url.lastIndexOf('?')
		if (lastQMPosition == -1) {
			lastQMPosition = length
		}

		// find end index for #
		var lastHashPosition = url.lastIndexOf('#')
		if (lastHashPosition == -1) {
			lastHashPosition = length
		}

		// calculate the end index
		val endIndex = Math.min(lastQMPosition, lastHashPosition)
		return url.substring(startIndex, endIndex)
	}
}
