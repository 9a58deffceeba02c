/*
 * Redraws every placed instance of the 1x1 GreenPass widget on any broadcast. For each id it
 * inflates the widget_1x1_greenpass layout, fills it through updateRemoteViewLayout, and pushes it
 * with AppWidgetManager. updateRemoteViewLayout only attaches a click on the main layout that
 * opens the splash screen activity with a request-code extra of 0. No wallet data or image is
 * read, so the widget shows whatever the layout itself contains, and options changes are redrawn
 * the same way as any other action.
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

class Widget1x1GreenPass : GreenPassWidgetBaseProvider() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.i("GreenPass", "onReceive ${intent?.action}")
        // A null context ends the method with nothing redrawn.
        if(context != null) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds: IntArray =
                appWidgetManager.getAppWidgetIds(
                    ComponentName(
                        context,
                        Widget1x1GreenPass::class.java
                    )
                )

            if (appWidgetIds.isNotEmpty()) {
                for (mAppWidgetId in appWidgetIds) {
                    val views = RemoteViews(context.packageName, R.layout.widget_1x1_greenpass)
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
        // Same component, no action and request code 0, as in the 1x1 certificate circle widget,
        // so both widgets resolve to one shared PendingIntent whose extras FLAG_UPDATE_CURRENT
        // keeps current.
        val pendingIntent =
            PendingIntent.getActivity(context, 0, intent, flags)

        try {
            remoteView.setOnClickPendingIntent(R.id.mainLayout, pendingIntent)
        } catch (e: Exception) {
            // A failure to set the click is only logged; onReceive still pushes the views.
            e.printStackTrace()
            Log.e("GreenPass", e, "Failed to setOnClick for widget - 1x1 GreenPass")
        }
    }
}
