/*
 * Redraws every placed 3x1 certificate widget on each broadcast except an options change, which
 * goes to the base provider. Each id is drawn at its min width and height through getRemoteViews
 * and updateRemoteViewLayout, then pushed with AppWidgetManager. New ids, those for which
 * findWidget returns null, are appended to SlitteApp.appWidgetArray as AppWidgetDetails and saved.
 * The list is then pruned to ids placed under the four certificate providers and saved once more.
 */
package com.Renrivo.android.slitte.widgets.appwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.javaLogger.Log

class Widget3x1Certificate : GreenPassWidgetBaseProvider() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.i("GreenPass", "onReceive ${intent?.action}")

        // Options changes leave the tracking list untouched and use the base provider's handling.
        if (intent?.action == AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) {
            super.onReceive(context, intent)
            return
        }

        if (context == null) return

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds: IntArray =
            appWidgetManager.getAppWidgetIds(ComponentName(context, Widget3x1Certificate::class.java))

        // No placed 3x1 instance means an early return, so the prune below is also skipped.
        if (appWidgetIds.isEmpty()) return

        intent?.getBooleanExtra("GREENPASS_WIDGET_START_SYNC", false)
        for (mAppWidgetId in appWidgetIds) {
            val options = appWidgetManager.getAppWidgetOptions(mAppWidgetId)
            // Bundle.getInt yields 0 for a missing key, so the entry and the views may use 0 by 0.
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

            // update appWidgetArray in Slitte App
            var detailsWidget = findWidget(mAppWidgetId)
            if (detailsWidget == null) { //does not exist => new added
                detailsWidget = AppWidgetDetails(mAppWidgetId, minWidth, minHeight)

                // slitte app appWidgetArray empty for real?
                if(SlitteApp.appWidgetArray?.isEmpty() == true) {
                    // The stored list is loaded into an empty in-memory list first, so saving adds
                    // to stored entries rather than replacing them with one.
                    SlitteApp.appWidgetArray = SlitteApp.appWidgetListPref
                }
                SlitteApp.appWidgetArray?.add(detailsWidget)
                SlitteApp.saveAppWidgetListPref()
            }

            // This id's sizes select the views, which updateRemoteViewLayout then fills.
            val views = getRemoteViews(context, minWidth, minHeight, mAppWidgetId)
            updateRemoteViewLayout(context, views)

            appWidgetManager.updateAppWidget(mAppWidgetId, views)
        }

        //remove old widgets
        val placedIds = listOf(Widget1x1CertificateSquare::class.java, Widget2x1CertificateSquare::class.java,
            Widget3x1Certificate::class.java, Widget4x2Certificate::class.java)
            .flatMap { appWidgetManager.getAppWidgetIds(ComponentName(context, it)).toList() }
        // Example: with entries 10, 11 and 12 and placed ids 10 and 12 across the four providers,
        // 11 is removed.
        val iterator = SlitteApp.appWidgetArray?.iterator()
        // Entries whose id is not placed for any of the certificate providers sharing the list are
        // removed before the final save.
        while (iterator?.hasNext()!!) {
            val widget = iterator.next()
            if (placedIds.firstOrNull { id ->
                    id == widget.id
                } == null) {
                iterator.remove()
            }
        }
        // The list is written back after pruning, whether or not any entry was removed.
        SlitteApp.saveAppWidgetListPref()
    }
}
