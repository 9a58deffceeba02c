/*
 * Shared base for app screens that sets up window styling and routes callbacks. In onCreate it
 * adjusts window flags on old API levels, creates a Facebook CallbackManager, colors the action
 * bar and status bar, and sets the recent-apps task description. Activity results are forwarded to
 * the callback manager and PermissionManager, and permission results go to PermissionManager.
 * CustomToast follows the resume, pause and destroy lifecycle. Colors depend on
 * SlitteApp.isChaynsApp and on dark mode, which counts as on when either the system reports it or
 * the open Chayns location fragment has colorMode DARK.
 */
package com.Renrivo.android.slitte

import android.app.ActivityManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.widgets.CustomToast
import com.facebook.CallbackManager
import com.renrivo.javaLogger.Log

open class BaseActivity : AppCompatActivity() {
  /**
   * Assigned in onCreate; onActivityResult reads it, so any access before onCreate throws
   * UninitializedPropertyAccessException.
   */
  lateinit var callbackManager: CallbackManager
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    Log.v(TAG, "BaseActivitiy")

    // Below Android M the status bar is drawn translucent by the system
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      val w = window
      w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
      w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }
    super.onCreate(savedInstanceState)
    callbackManager = CallbackManager.Factory.create()
    setActionBarColor()
    setStatusBarColor()

    // From API 28 TaskDescription accepts a drawable resource id; earlier versions need the icon
    // decoded into a Bitmap first.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      setTaskDescription(
        ActivityManager.TaskDescription(
          getString(R.string.location_name),
          R.drawable.icon_286x286,
          ColorManager.getINSTANCE().toolbar
        )
      )
    } else {
      val icon = BitmapFactory.decodeResource(resources, R.drawable.icon_286x286)
      setTaskDescription(
        ActivityManager.TaskDescription(
          getString(R.string.location_name),
          icon,
          ColorManager.getINSTANCE().toolbar
        )
      )
    }
  }

  /**
   * Does nothing when there is no support action bar. Outside the Chayns app only the background
   * takes the toolbar color. Inside it, the background, title text and back arrow are recolored
   * for light or dark mode.
   */
  fun setActionBarColor() {
    if (supportActionBar == null) return

    supportActionBar!!.setDisplayShowTitleEnabled(true)
    supportActionBar!!.setHomeButtonEnabled(true)
    supportActionBar!!.setDisplayHomeAsUpEnabled(true)

    if (!SlitteApp.isChaynsApp) {
      val backgroundColor = ColorManager.getINSTANCE().toolbar
      supportActionBar!!.setBackgroundDrawable(ColorDrawable(backgroundColor))
    } else {
      // If any link in the safe-call chain is null, the comparison with DARK is false and the
      // light color is used.
      if (SlitteApp.isDarkModeOn(this) || SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode == ColorManager.MODE.DARK) {
        val dark = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode)
        supportActionBar!!.setBackgroundDrawable(ColorDrawable(dark))
      } else {
        val light = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode)
        supportActionBar!!.setBackgroundDrawable(ColorDrawable(light))
      }

      val backIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)

      val backButton = supportActionBar!!.title
      // Every span below covers the whole title, from 0 to its length.
      val ssb = SpannableString(backButton)

      val color: Int
      if (SlitteApp.isChaynsApp && (!SlitteApp.isDarkModeOn(this)
          && SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode != ColorManager.MODE.DARK)
      ) {
        color = SlitteApp.getDefaultColorSchemeColor()

        ssb.setSpan(
          ForegroundColorSpan(color),
          0,
          ssb.length,
          Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        // SRC_ATOP paints the color over the icon's opaque pixels and keeps its shape; the !!
        // throws if the drawable cannot be loaded.
        backIcon!!.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
          SlitteApp.getDefaultColorSchemeColor(),
          BlendModeCompat.SRC_ATOP
        )
      } else if (SlitteApp.isChaynsApp && (SlitteApp.isDarkModeOn(this)
          || SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode == ColorManager.MODE.DARK)
      ) {
        // -0x1 is the ARGB int 0xFFFFFFFF, which is opaque white.
        color = -0x1

        ssb.setSpan(
          ForegroundColorSpan(color),
          0,
          ssb.length,
          Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        backIcon!!.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
          -0x1,
          BlendModeCompat.SRC_ATOP
        )
      } else {
        color = ColorManager.getINSTANCE().menuActiveIcon

        ssb.setSpan(
          ForegroundColorSpan(color),
          0,
          ssb.length,
          Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        backIcon!!.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
          ColorManager.getINSTANCE().menuActiveIcon,
          BlendModeCompat.SRC_ATOP
        )
      }

      // With dip set to true the size is 28dp in every branch, whatever the screen density.
      ssb.setSpan(AbsoluteSizeSpan(28, true), 0, ssb.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
      ssb.setSpan(TypefaceSpan("sans-serif"), 0, ssb.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

      // Set after tinting, so the tinted drawable is the one shown as the up indicator.
      supportActionBar!!.setHomeAsUpIndicator(backIcon)
      supportActionBar!!.title = ssb
    }
  }

  /**
   * The background color is set on every API level, but the text-color step runs only from M
   * onward. Inside Chayns the dark test decides the value passed. Outside Chayns, true is passed
   * only when ColorManager's mode is DARK, and false otherwise.
   */
  fun setStatusBarColor() {
    if (SlitteApp.isChaynsApp) {
      if (SlitteApp.isDarkModeOn(this) || SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode == ColorManager.MODE.DARK) {
        val dark = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode)
        SlitteApp.setStatusBarColor(this, dark)
      } else {
        val light = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode)
        SlitteApp.setStatusBarColor(this, light)
      }
    } else {
      SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().toolbar)
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

    if (SlitteApp.isChaynsApp && (SlitteApp.isDarkModeOn(this)
        || SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode == ColorManager.MODE.DARK)
    ) {
      SlitteApp.setStatusBarTextColor(this, true)
    } else {
      SlitteApp.setStatusBarTextColor(
        this,
        !SlitteApp.isChaynsApp && ColorManager.getINSTANCE().mode === ColorManager.MODE.DARK
      )
    }
  }

  open fun setNavigationBarColor() {
    // Passes true exactly when the same dark-mode test used for the action bar holds.
    if (SlitteApp.isDarkModeOn(this) || SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode == ColorManager.MODE.DARK) {
      SlitteApp.setNavigationBarColor(this, true)
    } else {
      SlitteApp.setNavigationBarColor(this, false)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Passes login and share results back to the Facebook SDK.
    callbackManager.onActivityResult(requestCode, resultCode, data)

    // Request code 16 triggers the Bluetooth callback only inside the Chayns app;
    // PermissionManager still sees every result afterwards.
    if (SlitteApp.isChaynsApp && requestCode == 16) {
      BluetoothManager.getInstance().executeNativeBluetoothEnableCallback()
    }
    PermissionManager.onActivityResult(requestCode, resultCode, data)
  }

  override fun onResume() {
    super.onResume()
    CustomToast.resumeToast(this)
  }

  override fun onPause() {
    super.onPause()
    CustomToast.pauseToast(this)
  }

  override fun onDestroy() {
    // The toast is released before super.onDestroy so the activity is still valid while
    // CustomToast clears it.
    CustomToast.destroyToast(this)
    super.onDestroy()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  companion object {
    /**
     * The fully qualified class name, so log lines from every subclass share one tag.
     */
    private val TAG: String = BaseActivity::class.java.name
  }
}
