/*
 * Shows a blocking login screen whose only action starts the login flow through LoginManager on
 * the main activity instance. Texts are coloured from ColorManager and the button is tinted with
 * the default scheme colour. onCreate applies window flags and rotation handling and registers a
 * rotation observer before super.onCreate, and onDestroy unregisters that observer. Back presses
 * go through a callback: the first shows an exit prompt, and any later press closes all activities
 * in the task and ends the process.
 */
package com.Renrivo.android.slitte

import android.database.ContentObserver
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.registerRotationSensor
import com.Renrivo.android.helpers.unregisterRotationObserver
import com.Renrivo.android.slitte.databinding.ActivityForceloginBinding
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.util.TextStrings

import kotlinx.coroutines.launch

import kotlin.system.exitProcess

class ForceLoginActivity : AppCompatActivity() {
    /**
     * Set in onCreate; the view getters below read it on each access, so they fail if used before
     * inflation.
     */
    private lateinit var binding: ActivityForceloginBinding

    /**
     * Kept so onDestroy can unregister the observer created in onCreate; stays null until then.
     */
    private var rotationObserver: ContentObserver? = null

    private val btnLogin: Button get() = binding.btnForceLogin
    private val forceLogin: TextView get() = binding.tvForceLogin
    private val forceLoginDesc: TextView get() = binding.tvForceLogingDesc
    private val clForceLogin: ConstraintLayout get() = binding.clForceLogin

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreenFlags()
        SlitteApp.setActivityRotation(this)
        rotationObserver = registerRotationSensor(this)
        super.onCreate(savedInstanceState)
        binding = ActivityForceloginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        val txtColor: Int = ColorManager.getINSTANCE().menuActiveText

        forceLogin.text = TextStrings.General.login
        forceLogin.setTextColor(txtColor)
        forceLoginDesc.text = TextStrings.ForceLogin.description
        forceLoginDesc.setTextColor(txtColor)

        btnLogin.text = TextStrings.General.login
        // The double-bang throws NullPointerException if SlitteActivity.instance is null when the
        // button is tapped.
        btnLogin.setOnClickListener { LoginManager.instance.login(SlitteActivity.instance!!, false) }

        val drawable = ContextCompat.getDrawable(this, R.drawable.rounded_corner)
        drawable?.apply {
            // mutate keeps the colour filter from tinting other users of the shared rounded_corner
            // drawable.
            mutate()
            setColorFilter(SlitteApp.defaultColorSchemeColor, PorterDuff.Mode.SRC_ATOP)
            btnLogin.background = this
        }
        clForceLogin.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
    }

    override fun onDestroy() {
        rotationObserver?.apply { unregisterRotationObserver(this@ForceLoginActivity, this) }
        super.onDestroy()
    }

    /**
     * Becomes true on the first back press; any press while it is true exits the app.
     */
    var doubleBackToExitPressedOnce = false

    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (doubleBackToExitPressedOnce) {
                finishAffinity()
                // exitProcess ends the process with status 0 right after the task's activities are
                // finished.
                exitProcess(0)
            } else {
                doubleBackToExitPressedOnce = true
                // The prompt runs in lifecycleScope, so it is cancelled if the activity is
                // destroyed.
                lifecycleScope.launch { onBackPressedExitPrompt(this@ForceLoginActivity) }
            }
        }
    }

	private fun setFullscreenFlags() {
		requestWindowFeature(Window.FEATURE_NO_TITLE)
		window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
		// Adds FLAG_LAYOUT_NO_LIMITS so the window may extend past the screen's decor areas.
		window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

		supportActionBar?.hide()
	}
}
