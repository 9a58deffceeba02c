/*
 * Redraws every placed 1x1 scanner widget on any broadcast, inflating the widget_1x1_scanner
 * layout per id and pushing it through AppWidgetManager. updateRemoteViewLayout gives the main
 * layout a tap that opens the splash screen activity. That intent carries
 * SCANNER_WIDGET_REQUEST_CODE set to 1, in place of the GreenPass extra the other widgets send. No
 * data is read and no size options are used, so each instance gets the same views.
 */
package com.Renrivo.android.slitte.widgets.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.Renrivo.android.helpers.getPendingIntentFlag
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.renrivo.javaLogger.Log

class Widget1x1QRScanner : GreenPassWidgetBaseProvider() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.i("GreenPass", "onReceive ${intent?.action}")
        // A null context ends the method with nothing redrawn.
        if(context != null) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds: IntArray =
                appWidgetManager.getAppWidgetIds(
                    ComponentName(
                        context,
                        Widget1x1QRScanner::class.java
                    )
                )

            if (appWidgetIds.isNotEmpty()) {
                for (mAppWidgetId in appWidgetIds) {
                    val views = RemoteViews(context.packageName, R.layout.widget_1x1_scanner)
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
        intent.putExtra("SCANNER_WIDGET_REQUEST_CODE", 1)
        intent.action = null
        val flags = getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false)
        // The action is null, as the GreenPass widgets' intents are, and PendingIntent matching
        // ignores extras. So request code 1 is what keeps this pending intent apart from theirs,
        // which use 0, and stops either from replacing the other's extras.
        val pendingIntent =
            PendingIntent.getActivity(context, 1, intent, flags)
        try {
            remoteView.setOnClickPendingIntent(R.id.mainLayout, pendingIntent)
        } catch (e: Exception) {
            // A failure to set the click is only logged; onReceive still pushes the views.
            e.printStackTrace()
            Log.e("GreenPass", e, "Failed to setOnClick for widget - 1x1 Scanner")
        }
    }
}
