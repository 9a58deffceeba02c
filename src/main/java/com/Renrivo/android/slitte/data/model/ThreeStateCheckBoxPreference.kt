/*
 * Wraps a PushSetting so a settings row can show a checkbox in one of three looks: checked,
 * unchecked or partly checked. The three active flags read and write straight through to the
 * shared settings object, so any holder of it sees each change. The drawable and
 * backgroundDrawable values are rebuilt from those flags on every read. For key 0 only the push
 * flag counts, while other keys use all three flags.
 */
package com.Renrivo.android.slitte.data.model

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.Renrivo.android.chayns.api.models.PushSetting
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp

class ThreeStateCheckBoxPreference(val title: String, var summary: String?, val key: Int, val settings: PushSetting) {
	private val unCheckedDrawable: Drawable by lazy {
		ContextCompat.getDrawable(SlitteApp.appContext!!, R.drawable.ic_checkbox_unchecked)!!
	}

	private val checkedDrawable: Drawable by lazy {
		ContextCompat.getDrawable(SlitteApp.appContext!!, R.drawable.ic_checkbox_checked)!!
	}

	private val tristateDrawable: Drawable by lazy {
		ContextCompat.getDrawable(SlitteApp.appContext!!, R.drawable.ic_checkbox_tristate)!!
	}

	/**
	 * Loaded when the object is built, so the app context must be set by then; the checkbox icons
	 * are loaded only on the first drawable read.
	 */
	private val baseBackgroundDrawable = ContextCompat.getDrawable(SlitteApp.appContext!!, R.drawable.round_rectangle)

	val backgroundDrawable: Drawable?
		get() {
			// Returns null, meaning no background, while the flags that matter for this key are
			// all off.
			return baseBackgroundDrawable.takeIf {
				if (key == 0) {
					activePush
				} else {
					activeSound || activeVibrate || activePush
				}
			}
		}

	val drawable: Drawable
		get() {
			val drawable: Drawable = when {
				key == 0 -> {
					if (activePush) {
						checkedDrawable
					} else {
						unCheckedDrawable
					}
				}
				// For example, sound and push on with vibrate off skips this case and falls to the
				// partial icon.
				activeSound && activeVibrate && activePush -> checkedDrawable
				activeSound -> tristateDrawable
				activeVibrate -> tristateDrawable
				activePush -> tristateDrawable
				else -> unCheckedDrawable
			}
			if (!SlitteApp.isChaynsApp()) {
				// mutate() keeps the tint off other drawables that share the same loaded state.
				drawable.mutate().setColorFilter(ColorManager.getINSTANCE().menuActiveIcon, PorterDuff.Mode.SRC_IN)
			}
			return drawable
		}

	var activePush: Boolean
		get() = settings.isDisplay
		set(value) {
			settings.isDisplay = value
		}

	var activeSound: Boolean
		get() = settings.isSound
		set(value) {
			settings.isSound = value
		}

	var activeVibrate: Boolean
		get() = settings.isVibration
		set(value) {
			settings.isVibration = value
		}

	/**
	 * Setting it forces all three flags to the same value, but reading it gives only the last
	 * value set, which can differ from the flags after they change one by one.
	 */
	var isEnabled: Boolean = true
		set(value) {
			if (value) {
				activePush = true
				activeSound = true
				activeVibrate = true
			} else {
				activePush = false
				activeSound = false
				activeVibrate = false
			}
			field = value
		}
}
