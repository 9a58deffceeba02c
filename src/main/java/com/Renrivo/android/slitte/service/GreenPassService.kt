/*
 * Fetches the green pass wallet data, loads the holder's image and the vaccination QR code through
 * Coil, and then tells the three certificate widget providers to refresh. onStartCommand sends a
 * start-of-sync broadcast first and then asks WalletManager for the data. The two image loads are
 * chained through callbacks, so the final update broadcast and stopSelf run only after the QR load
 * reports back. The requestSent flag is shared state: it is set when a request begins and cleared
 * inside every sendWidgetBroadcast call.
 */
package com.Renrivo.android.slitte.service

import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import coil.Coil
import coil.request.ImageRequest
import coil.size.OriginalSize
import coil.transform.CircleCropTransformation
import coil.transform.RoundedCornersTransformation
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.data.model.WalletGreenPass
import com.Renrivo.android.slitte.manager.WalletManager
import com.Renrivo.android.slitte.widgets.appwidget.Widget1x1CertificateCircle
import com.Renrivo.android.slitte.widgets.appwidget.Widget3x1Certificate
import com.Renrivo.android.slitte.widgets.appwidget.Widget4x2Certificate

class GreenPassService : Service() {
	
	/**
	 * While true, further start commands skip the request and only return the start mode. It is
	 * reset by each widget broadcast, including the start-of-sync one.
	 */
	var requestSent: Boolean = false
	
	/**
	 * Returning null means clients cannot bind, so the service runs only through start intents.
	 */
	override fun onBind(intent: Intent): IBinder? {
		return null
	}
	
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		
		if (!requestSent) {
			requestSent = true
			
			// Widgets get the start-of-sync extra before the wallet request begins.
			sendWidgetBroadcast("GREENPASS_WIDGET_START_SYNC")
			
			WalletManager.getInstance()
				.requestGreenPassInfo(this, object : Callback<WalletGreenPass?> {
					override fun callback(walletGreenPass: WalletGreenPass?) {
						if (walletGreenPass != null) {
							val user = walletGreenPass.user
							// When user is null, the string concatenation inserts the text "null"
							// in place of the person id.
							val greenPassUserImageUrl =
								"https://images.example/u/" + user?.personId + "?size=100"
							// The QR load starts whatever the result of the user image load,
							// because the Boolean passed to this callback is never read.
							getUserImage(
								greenPassUserImageUrl,
								object : Callback<Boolean> {
									override fun callback(userImageDownloadSuccessful: Boolean) {
										val qrCodeUrl = walletGreenPass.getGreenPassVaccinationQrCode()
										getQrImage(
											qrCodeUrl,
											object : Callback<Boolean> {
												override fun callback(qrImageDownloadSuccessful: Boolean) {
													sendWidgetBroadcast()
													// stopSelf(startId) stops the service only if no
													// later start has arrived since this one.
													stopSelf(startId)
												}
											})
									}
								})
						} else {
							// Without wallet data the update broadcast is still sent, so every
							// start-of-sync broadcast is followed by an update. The service then stops,
							// unless a later start is still running.
							sendWidgetBroadcast()
							stopSelf(startId)
						}
					}
				})
		}
		
		return super.onStartCommand(intent, flags, startId)
	}
	
	/**
	 * Each widget class goes through the same steps. Its placed ids are looked up, and a class
	 * with no instances is skipped. Otherwise its list view data is marked changed, and
	 * ACTION_APPWIDGET_UPDATE is sent with the ids and extraKey set to true.
	 */
	private fun sendWidgetBroadcast(extraKey: String = "GREENPASS_SERVICE_UPDATE") {
		requestSent = false
		
		val context: Context = this
		
		val appWidgetManager = AppWidgetManager.getInstance(context)
		
		val widi = Intent(context, Widget1x1CertificateCircle::class.java)
		widi.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
		val appWidgetIds =
			appWidgetManager.getAppWidgetIds(
				ComponentName(context, Widget1x1CertificateCircle::class.java)
			)
		if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, android.R.id.list)
			widi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
			widi.putExtra(extraKey, true)
			sendBroadcast(widi)
		}
		
		val wi3 = Intent(context, Widget3x1Certificate::class.java)
		wi3.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
		val appWidgetIds3 =
			appWidgetManager.getAppWidgetIds(ComponentName(context, Widget3x1Certificate::class.java))
		if (appWidgetIds3 != null && appWidgetIds3.isNotEmpty()) {
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds3, android.R.id.list)
			wi3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds3)
			wi3.putExtra(extraKey, true)
			sendBroadcast(wi3)
		}
		
		val wi4 = Intent(context, Widget4x2Certificate::class.java)
		wi4.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
		val appWidgetIds4 =
			appWidgetManager.getAppWidgetIds(ComponentName(context, Widget4x2Certificate::class.java))
		if (appWidgetIds4 != null && appWidgetIds4.isNotEmpty()) {
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds4, android.R.id.list)
			wi4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds4)
			wi4.putExtra(extraKey, true)
			sendBroadcast(wi4)
		}
	}
	
	/**
	 * Loads the QR image at its original size with rounded corners of radius 5, and uses
	 * qr_scanner_logo when the data is null. QrImageTarget receives the same callback twice,
	 * together with the service.
	 */
	fun getQrImage(userQrCodeUrl: String?, callback: Callback<Boolean>) {
		
		val builder = ImageRequest.Builder(
			applicationContext
		).data(userQrCodeUrl).allowConversionToBitmap(true)
			.size(OriginalSize)
			.transformations(
				RoundedCornersTransformation(5.0f)
			).fallback(R.drawable.qr_scanner_logo)
			.target(QrImageTarget(callback, this, callback))
		
		val request = builder.build()
		
		Coil.imageLoader(applicationContext).enqueue(request)
	}
	
	/**
	 * Loads the user image cropped to a circle, and uses unknown_user when the url is null.
	 */
	private fun getUserImage(url: String?, callback: Callback<Boolean>) {
		val builder =
			ImageRequest.Builder(applicationContext).data(url)
				.allowConversionToBitmap(true)
				.transformations(CircleCropTransformation())
				.fallback(R.drawable.unknown_user)
				.target(UserImageTarget(callback, this, callback))
		
		val request = builder.build()
		
		Coil.imageLoader(applicationContext).enqueue(request)
	}
}
