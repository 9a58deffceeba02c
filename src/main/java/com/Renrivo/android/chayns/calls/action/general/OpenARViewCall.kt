/*
 * Checks the AR view settings, then hands them to execute. exec requires a non-empty model list
 * with a modelUrl on each model and a known positionType. It also requires the matching GPS or
 * image-tracking value, which becomes the single PositionValue. Any failed check throws
 * IllegalArgumentException, and in that case execute is never called.
 */
package com.Renrivo.android.chayns.calls.action.general

import android.text.TextUtils
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class OpenARViewCall : BaseChaynsCall() {

	/**
	 * Starts with rotation, drag and swipe all disabled and no swipe settings.
	 */
	val gestureSettings = GestureSettings(false, false, false, null)

	// All Settings for the different modes
	var imageTracking: ImageTracking? = null
		private set
	var gpsPosition: GPSPosition? = null
		private set

	var models: List<Model>? = null
		private set

	var positionType: Int? = null
		private set

	var useDebug: Boolean = false
		private set


	override fun call() {
		// These lambda parameters shadow the class properties and carry the values that exec has
		// validated.
		exec { modelUrl, positionType, positionValue, useDebug, gestureSettings  ->
			execute(
				modelUrl,
				positionType,
				positionValue,
				useDebug,
				gestureSettings
			)
		}
	}

	private fun exec(action: (
		models: List<Model>,
		positionType: Int,
		positionValue: PositionValue,
		useDebug: Boolean,
		gestureSettings: GestureSettings
	) -> Unit) {


		if(models == null || models!!.isEmpty())
			throw IllegalArgumentException("models may not be null or empty")

		if(models!!.any { TextUtils.isEmpty(it.modelUrl) })
			throw IllegalArgumentException("Every model has to contain a valid modelUrl")

		// This local copy shadows the nullable property, so the checks and the when below work on
		// a plain Int.
		val positionType = positionType ?: throw java.lang.IllegalArgumentException("PositionType may not be null")
		// For example, positionType 1 with gpsPosition null throws here, before the when is
		// reached.
		if(positionType == PositionType.STATIC_GPS && gpsPosition == null)
			throw IllegalArgumentException("You need to pass a value for `gpsPosition`")
		if(positionType == PositionType.IMAGE_TRACKING && imageTracking == null)
			throw IllegalArgumentException("You need to pass a value for `imageTracking`")

		// Any other number, such as 3, falls to else and throws.
		val positionValue : PositionValue = when(positionType) {
			PositionType.STATIC_GPS -> gpsPosition!!
			PositionType.IMAGE_TRACKING -> imageTracking!!
			else -> throw IllegalArgumentException("PositionType does not exist.")
		}

		action(models!!, positionType, positionValue, useDebug, gestureSettings)
	}

	data class Model(val modelUrl: String)

	data class GestureSettings(
		val enableRotation: Boolean,
		val enableDrag: Boolean,
		val enableSwipe: Boolean,
		val swipeSettings: SwipeSettings?
	)

	data class SwipeSettings(
		val animationDuration: Float,
		val translateDistance: Float
	)

	open class PositionValue

	data class ImageTracking(val rotation: Int, var scale: Int) : PositionValue() {
		init {
			// The check runs only at construction, so 1 and 100 pass while 0 and 101 throw.
			if (scale !in 1..100) throw IllegalArgumentException("Scale needs to be in 0...100")
		}
	}

	data class GPSPosition(val latitude: Double, val longitude: Double, val rotation: Int) :
		PositionValue() {
		init {
			// Both bounds are inclusive, so 90.0 and -180.0 are accepted, and rotation is not
			// checked.
			if (latitude !in -90.0..90.0) throw IllegalArgumentException("Latitude needs to be in -90..90")
			if (longitude !in -180.0..180.0) throw IllegalArgumentException("Longitude needs to be in -180..180")

		}
	}

	/**
	 * These are plain Int constants rather than an enum, so positionType can hold any Int, and
	 * exec rejects values it does not know.
	 */
	class PositionType {

		companion object {
			const val STATIC_GPS = 1
			const val IMAGE_TRACKING = 2
		}
	}

}
