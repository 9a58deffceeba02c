/*
 * Delivers a compass heading to the web page. Accelerometer and magnetometer readings are combined
 * into a rotation matrix, and its azimuth becomes 0–360 degrees plus one of eight directions.
 * getCompassData stores a wrapped callback and an interval, then registers the sensors. With
 * interval 0 each usable sensor event answers at once; otherwise the newest result is stored and a
 * main-looper runnable sends it every interval milliseconds. Lifecycle pause and resume release
 * and re-register the sensors only while a request is active.
 */
package com.Renrivo.android.slitte.web.call

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.GetCompassDataCall
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.javaLogger.Log
import kotlin.reflect.KFunction

class ChaynsCompassFactory(val webView: IChaynsWebView) : LifecycleObserver, SensorEventListener, ChaynsCallFactory {
    companion object {
        private val TAG = ChaynsCompassFactory::class.java.name
    }

    /**
     * Tied to the main looper, so batched answers run on the main thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var delay: Long = 0L

    /**
     * Null means no active request, and registering, unregistering and heading computation all
     * check this.
     */
    private var callback: ((compassData: GetCompassDataCall.CompassData) -> Unit)? = null

    private val accelerometerReading = FloatArray(3)
    private val magnetometerReading = FloatArray(3)
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    /**
     * Reset for each request so a heading from an earlier request is never sent.
     */
    private var lastCompassData: GetCompassDataCall.CompassData? = null

    private lateinit var sensorManager: SensorManager
    private lateinit var batchCallback: Runnable

    init {
        val activity = webView.getActivity()

        sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // Only a SlitteActivity is observed; with any other activity the sensors stay registered
        // across pause.
        if (activity is SlitteActivity) {
            activity.lifecycle.addObserver(this)
        }

        // Re-posts itself while delay is above zero and a request is active, and sends the latest
        // stored heading. Before the first reading, a tick sends nothing.
        batchCallback = Runnable {
            lastCompassData?.let {
                callback?.invoke(it)
            }

            // The loop ends once the interval is 0 or a one-shot request has cleared the callback.
            if (delay > 0 && callback != null) {
                handler.postDelayed(batchCallback, delay)
            }
        }
    }

    fun getCompassData(onGoing: Boolean, updateInterval: Int, callback: (compassData: GetCompassDataCall.CompassData) -> Unit) {
        Log.d(TAG, "GetCompassData")

        // Without onGoing only the first value is delivered, then the sensors are released
        this.callback = { compassData ->
            callback(compassData)
            if (!onGoing) {
                // Must run before the callback is cleared, because unregisterSensors does nothing
                // when callback is null.
                unregisterSensors()
                this.callback = null
            }
        }

        // Interval in milliseconds; 0 selects immediate delivery on every sensor event.
        delay = updateInterval.toLong()
        lastCompassData = null

        registerSensors()

        // Removing first keeps a repeated request from leaving two ticking loops.
        handler.removeCallbacks(batchCallback)
        if (delay > 0) {
            handler.post(batchCallback)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun registerSensors() {
        // Without an active request, ON_RESUME registers nothing, so a finished one-shot request
        // stays released.
        callback?.let {
            Log.d(TAG, "registerSensors")

            val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            accelerometer?.also {
                sensorManager.registerListener(
                    this,
                    accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    SensorManager.SENSOR_DELAY_UI
                )
            }

            val magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            magneticField?.also {
                sensorManager.registerListener(
                    this,
                    magneticField,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    SensorManager.SENSOR_DELAY_UI
                )
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun unregisterSensors() {
        callback?.let {
            Log.d(TAG, "unregisterSensors")

            // Removes this listener from both sensors at once.
            sensorManager.unregisterListener(this)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.size)
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, magnetometerReading, 0, magnetometerReading.size)
            }
        }

        // Readings are copied even without a request, but a heading is computed only while one is
        // active.
        callback?.let {
            updateOrientationAngles()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Do nothing
    }

    private fun updateOrientationAngles() {
        // Returns false when the gravity vector is too weak, as with the all-zero array before the
        // first accelerometer event, so nothing is sent.
        if (!SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerReading, magnetometerReading)) {
            return
        }
        SensorManager.getOrientation(rotationMatrix, orientationAngles)

        // Index 0 is the azimuth in radians, from −π to π.
        val degrees = getCompassDegrees(orientationAngles[0].toDouble())
        val direction = getCompassDirection(degrees)

        val compassData = GetCompassDataCall.CompassData(degrees, direction.id, direction.description)

        // With a one-shot request this call also unregisters the sensors through the wrapped
        // callback.
        if (delay == 0L) {
            callback?.invoke(compassData)
        } else {
            lastCompassData = compassData
        }
    }

    private fun getCompassDegrees(angrad: Double): Double {
        // Example: −π/2 gives −90 + 360 = 270. Exactly 0 gives 360, which still maps to NORTH.
        return if (angrad > 0) Math.toDegrees(angrad) else Math.toDegrees(angrad) + 360
    }

    private fun getCompassDirection(value: Double): GetCompassDataCall.Direction {
        return when {
            // The ranges are closed and share their boundaries, and the first match wins: 22.5 is
            // NORTH. UNSPECIFIED is reached only outside 0–360, such as NaN.
            value in 0.0..22.5 || value in 337.5..360.0 -> GetCompassDataCall.Direction.NORTH
            value in 22.5..67.5 -> GetCompassDataCall.Direction.NORTH_EAST
            value in 67.5..112.5 -> GetCompassDataCall.Direction.EAST
            value in 112.5..157.5 -> GetCompassDataCall.Direction.SOUTH_EAST
            value in 157.5..202.5 -> GetCompassDataCall.Direction.SOUTH
            value in 202.5..247.5 -> GetCompassDataCall.Direction.SOUTH_WEST
            value in 247.5..292.5 -> GetCompassDataCall.Direction.WEST
            value in 292.5..337.5 -> GetCompassDataCall.Direction.NORTH_WEST
            else -> GetCompassDataCall.Direction.UNSPECIFIED
        }
    }

    /**
     * The web page's call id 278 is routed to getCompassData.
     */
    override fun initFactory(): Map<Int, KFunction<*>> {
        return mapOf(
            278 to ::getCompassData
        )
    }
}
