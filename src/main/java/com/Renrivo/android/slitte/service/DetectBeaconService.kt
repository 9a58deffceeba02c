/*
 * Runs a foreground service that scans for a saved set of beacon ids during the remaining search
 * time and sends each finished batch of beacon events to the backend. onStartCommand checks
 * permissions and hands setup to a worker thread. innerOnStartCommand loads the saved search,
 * removes duplicate ids, subscribes through the scan manager and schedules itself again every four
 * minutes on a main-looper handler. Scan callbacks feed the shared BeaconCollector, whose
 * countdown ends in onCollectFinished. Timeouts, failed subscriptions, setup errors, expiry and
 * permission denial all stop the service through endService.
 */
package com.Renrivo.android.slitte.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconCollector
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest
import com.Renrivo.android.slitte.data.model.DetectBeaconsCallWrapper
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationRequestHandler
import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager
import com.Renrivo.android.slitte.util.TextStrings
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.javaLogger.Log

class DetectBeaconService : Service(), NearbyForegroundScanManager.NearbyCallback, NearbyForegroundScanManager.NearbyPermissionDeniedCallback, BeaconCollector.CollectFinishedCallback
{
	private val TAG = javaClass.simpleName
	// The service fills all three constructor slots, so scan and permission callbacks arrive at
	// the overrides below.
	private val foregroundScanManager = NearbyForegroundScanManager(this, this, this)
    // Written under syncBeaconCallWrapper by innerOnStartCommand; onCollectFinished only checks it
    // for null to decide whether to send.
    private var beaconCallWrapper: DetectBeaconsCallWrapper? = null
	// Time the collector keeps gathering after an accepted enter or lost event before it calls
	// onCollectFinished.
	private val requestCountdownTimeMs = 1000
	// 1000 * 60 * 4 = 240000 ms between reloads and resubscriptions.
	private val refreshSubscriptionInterval = 1000 * 60 * 4L // 4 min
    private val backendRequestHandler = BeaconLocationRequestHandler()
	private val syncBeaconCallWrapper = Object()


	override fun onCreate()
	{
		try
		{
			Log.i(TAG, "onCreate()")
			val notificationToShow = Companion.notificationToShow
			// Going foreground here makes the notification visible from the first moment; a
			// failure is only logged and the service keeps running.
			startForeground(notificationId, notificationToShow)
		} catch (e: Exception)
		{
			Log.e(TAG, e, "error in onCreate()")
		}
		super.onCreate()
	}

	override fun onBind(intent: Intent?): IBinder?
	{
		// Used only in case of bound services.
		return null
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
	{
		Log.d(TAG, "onStartCommand()")
		// With no granted permission the service stops and returns START_NOT_STICKY so the system
		// does not recreate it.
		if (NearbyForegroundScanManager.neccessaryPermissions.hasAtLeastOnePermissionGranted())
		{
			// The first load and subscribe run on a new thread, but later refreshes posted through
			// refreshServiceHandler run on the main thread.
			Thread { innerOnStartCommand() }.start()
			return START_STICKY
		} else
		{
			endService()
			return START_NOT_STICKY
		}
	}

	// Holds at most one pending refresh, because each scheduling call clears the queue first.
	private val refreshServiceHandler = Handler(Looper.getMainLooper())
	private fun innerOnStartCommand()
	{
		try
		{
			Log.v(TAG, "innerOnStartCommand")

			// Clears a queued refresh so that a restart and an older scheduled run do not both
			// subscribe.
			refreshServiceHandler.removeCallbacksAndMessages(null)

			// load saved data from detect-beacons-call
            val detectBeaconServiceHandler = DetectBeaconServiceHandler.getInstance()
            // If getInstance returns null, the !! throws, and the catch below ends the service.
            val beaconCallWrapper = detectBeaconServiceHandler!!.loadSavedBeaconSearch()

            if (beaconCallWrapper?.detectBeaconCall == null)
			{
				endService()
				return
			}
            // Keeps the first occurrence of each id in order, for example [a, b, a] becomes [a,
            // b].
            val beaconIds: MutableList<String> = mutableListOf()
            for (id in beaconCallWrapper.detectBeaconCall.beaconIds) {
                if (!beaconIds.contains(id)){
                    beaconIds.add(id)
                }
            }
            val remainingSearchTime = beaconCallWrapper.remainingSearchTime
			
			if (remainingSearchTime == 0)
			{
				Log.w(TAG, "end service (timeout beacon search)")
				endService()
				return
			}

			synchronized(syncBeaconCallWrapper) { this.beaconCallWrapper = beaconCallWrapper }
			// The window is recomputed on every run from the freshly loaded remaining time, for
			// example 30000 ms left gives a window ending 30 s from now.
			if (!foregroundScanManager.subscribe(beaconIds, System.currentTimeMillis(), System.currentTimeMillis() + remainingSearchTime, false))
			{
				Log.w(TAG, "end service (subscribe nearby-service failed)")
				endService()
				return
			}

		    // Schedules the next run, which reloads the search and subscribes again four minutes
		    // from now.
		    refreshSubscription(refreshSubscriptionInterval)

		} catch (e: Exception)
		{
			Log.w(TAG, e, "end service (error in onStartCommand())")
			endService()
		}
	}

	private fun refreshSubscription(delay: Long)
	{
		refreshServiceHandler.removeCallbacksAndMessages(null)
		refreshServiceHandler.postDelayed({ innerOnStartCommand() }, delay)
	}

	private fun endService()
	{
		try
		{
			// Removing pending work keeps a queued refresh from subscribing again after the stop.
			refreshServiceHandler.removeCallbacksAndMessages(null)
			// The flag follows the service, so the next start of a search starts it again.
			SingletonServiceManager.detectBeaconService = false
			stopSelf()
		} catch (e: Exception)
		{
			Log.w(TAG, e, "stopSelf exception")
		}
	}

	// Read on every access, so the service always uses the collector BeaconLocationManager holds
	// at that moment.
	private val beaconCollector: BeaconCollector get() {
		return BeaconLocationManager.beaconCollector
	}

	override fun onDestroy()
	{
		try
		{
			refreshServiceHandler.removeCallbacksAndMessages(null)
			// Stops the scan that innerOnStartCommand subscribed to.
			foregroundScanManager.unsubscribe()
		} catch (e: Exception)
		{
			Log.w(TAG, e, "onDestroy exception")
		}
		super.onDestroy()
	}

	override fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal?) {}
	override fun onAirdentifyDiscovered(id: String, os: String, type: AirdentifyBase.Type)
	{
        Log.v(TAG, "onAirdentifyDiscovered() $id")
        // A discovery is recorded as ENTER with a distance of -1.0; the countdown starts only when
        // the collector returns a beacon whose event type is still ENTER.
        val beacon: BeaconLocationRequest.Beacon? =
            beaconCollector.onFoundBeacon(id, BeaconLocationRequest.Beacon.EventType.ENTER, type, -1.0, true)

        if (beacon != null && beacon.eventType == BeaconLocationRequest.Beacon.EventType.ENTER.value)
        {
            Log.v(TAG, "onAirdentifyDiscovered() $id, collect beacons for 1s furthermore...")
            beaconCollector.startCallbackCountdown(requestCountdownTimeMs, beacon.updatedTimestamp, this)
        } else {
            Log.v(TAG, "onAirdentifyDiscovered(), don't trigger countdown, cause no ENTER event")
        }
    }

	override fun onAirdentifyLost(id: String, type: AirdentifyBase.Type)
	{
        Log.v(TAG, "onAirdentifyLost() $id, wait 2,5s before accepting...")
        // The collector waits 2500 ms before deciding; it passes null when it does not accept the
        // loss, and in that case no countdown starts.
        beaconCollector.onLostBeaconDelayed(id, type, 2500,
            object : BeaconCollector.OnLostFinishedCallback {
                override fun onLostSet(beacon: BeaconLocationRequest.Beacon?) {
                    if (beacon != null) {
                        val updatedTimestamp = beacon.updatedTimestamp
                        Log.v(
                            TAG,
                            "onAirdentifyLost() $id accepted!, collect beacons for 1s furthermore..."
                        )
                        beaconCollector.startCallbackCountdown(
                            requestCountdownTimeMs,
                            updatedTimestamp,
                            this@DetectBeaconService
                        )
                    }
                }
            })
    }

	override fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance?)
	{
        Log.v(TAG, "onDistanceChanged() $id")
        // A reading without a distance is ignored; otherwise it is stored as RANGE in meters, and
        // no countdown starts here.
        if (distance == null)
            return

		beaconCollector.onFoundBeacon(id, BeaconLocationRequest.Beacon.EventType.RANGE, type, distance.meters, true)
    }

	override fun onSubscriptionExpired()
	{
		Log.w(TAG, "onSubscriptionExpired() --> endService()")
		endService()
	}

	override fun onPermissionDenied()
	{
		Log.w(TAG, "onPermissionDenied() --> endService()")
		endService()
	}

	override fun onCollectFinished(beacons: Array<BeaconLocationRequest.Beacon>)
	{
        Log.d(
            TAG,
            "onCollectFinished, size: " + beacons.size + ", beaconIds: " + getBeaconIds(beacons)
        )

        // Batches that finish before a search has been loaded are dropped.
        if (beaconCallWrapper == null)
		{
			Log.w(TAG, "onCollectFinished() --> no beaconCallWrapperCopy")
			return
		}
        val request = BeaconLocationRequest(
            BeaconLocationRequest.Trigger.CHAYNS_CALL, beacons
        )
        // The result is discarded, since onFinished has an empty body.
        backendRequestHandler.sendDetectedBeacons(
            request,
            true,
            object : BeaconLocationRequestHandler.Callback {
                override fun onFinished(success: Boolean) {}
            }
        )
    }

    // Builds "<beaconId> <eventTypeString>, " for each beacon, keeping the trailing separator, for
    // example "a X, b Y, " for two beacons.
    private fun getBeaconIds(beacons: Array<BeaconLocationRequest.Beacon>?): String {
            var ids = ""
            if (beacons == null) {
                return ""
            }
            for (b in beacons) {
                ids += b.beaconId + " " + b.eventTypeString + ", "
            }
            return ids
        }

    companion object {
        val notificationChannelId = "beacon_channel_id"
        val notificationId = 51
        /**
         * Builds a new notification on each access. The saved call's title and text are used only
         * when both are set; otherwise the default strings are used. On Android O and later the
         * channel is registered each time, which the platform allows for an existing id.
         */
        val notificationToShow: Notification
            get() {
                var title: String? = null
                var text: String? = null
                val detectBeaconServiceHandler = DetectBeaconServiceHandler.getInstance()
                detectBeaconServiceHandler?.loadSavedBeaconSearch()?.let { beaconCallWrapper ->
                    beaconCallWrapper.detectBeaconCall?.let {
                        title = it.notificationTitle;
                        text = it.notificationText;
                    }
                }
                if (title == null || text == null) {
                    title = TextStrings.Notifications.Beacons.title;
                    text = TextStrings.Notifications.Beacons.message;
                }
                // The !! throws if the app context is not set yet; when called from onCreate, that
                // exception is caught and logged.
                val context = SlitteApp.appContext!!;
                val builder = Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.push_chayns)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(
                        notificationChannelId,
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH
                    )
                    val notificationManager =
                        SlitteApp.appContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.createNotificationChannel(channel)
                    builder.setChannelId(notificationChannelId)
                }
                return builder.build()
            }

        val channelName: String get() = TextStrings.NotificationChannels.Beacons.channelName;
    }
}
