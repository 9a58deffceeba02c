/*
 * Redraws every placed instance of this 1x1 certificate widget on any broadcast it receives. For
 * each id it builds a fresh RemoteViews from the circle layout and hands it to AppWidgetManager.
 * updateRemoteViewLayout fills those views: a tap on the main layout opens the splash screen
 * activity. When getWalletGreenPassPref returns a non-null value, the QR image view shows either
 * the stored QR file, decoded at the QR dimension size, or the bundled default certificate
 * drawable. The base provider's onReceive is never called here, so every action, options changes
 * included, takes this same redraw path.
 */
package com.Renrivo.android.slitte.widgets.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.RemoteViews
import com.Renrivo.android.helpers.getPendingIntentFlag
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.Renrivo.android.slitte.data.FileManager
import com.renrivo.javaLogger.Log
import java.io.File

class Widget1x1CertificateCircle : GreenPassWidgetBaseProvider() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.i("GreenPass", "onReceive ${intent?.action}")
        // A null context ends the method without redrawing anything.
        if(context != null) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds: IntArray =
                appWidgetManager.getAppWidgetIds(
                    ComponentName(
                        context,
                        Widget1x1CertificateCircle::class.java
                    )
                )

            if (appWidgetIds.isNotEmpty()){
                intent?.getBooleanExtra("GREENPASS_WIDGET_START_SYNC", false)

                for (mAppWidgetId in appWidgetIds) {
                    // Each id gets its own RemoteViews built from the layout, so no click or
                    // bitmap from an earlier id carries over.
                    val views = RemoteViews(context.packageName, R.layout.widget_1x1_cert_circle)
                    updateRemoteViewLayout(context, views)

                    appWidgetManager.updateAppWidget(mAppWidgetId, views)
                }
            }
        }
    }

     override fun updateRemoteViewLayout(
        context: Context,
        remoteView: RemoteViews
    ) {
        val intent = Intent(context, SlitteSplashScreenActivity::class.java)
        intent.putExtra("GREENPASS_WIDGET_REQUEST_CODE", 0)
        val flags = getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false)
        // Request code 0 with an intent for the same component means repeated redraws resolve to
        // one matching PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras instead of
        // adding another.
        val pendingIntent =
            PendingIntent.getActivity(context, 0, intent, flags)
        try {
            remoteView.setOnClickPendingIntent(R.id.mainLayout, pendingIntent)

            val dataContext = getWalletGreenPassPref(context)

            val imgPath = FileManager.getImagePath(
                context,
                FileManager.eImageTypes.greenPassQrImage,
                "greenpass_qrimage.jpg"
            )

            var bitmap: Bitmap?

            if(dataContext != null) {
                //set qr img
                bitmap = if (FileManager.existsFile(imgPath)) {
                    val file = File(imgPath)
                    // Width and height both come from green_pass_qr_image_size, so the decode
                    // target is square, for example 120 by 120 if the dimension resolves to 120
                    // pixels.
                    decodeSampledBitmap(file.absolutePath, context.resources.getDimension(R.dimen.green_pass_qr_image_size).toInt(), context.resources.getDimension(R.dimen.green_pass_qr_image_size).toInt())
                } else {
                    BitmapFactory.decodeResource(context.resources, R.drawable.default_cert)
                }
                remoteView.setImageViewBitmap(R.id.ivQrCode, bitmap)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("GreenPass", e, "Failed to setOnClick for widget - 1x1 Certificate")
        }
    }
}
