/*
 * Refreshes every placed 4x2 certificate widget when a broadcast arrives and keeps the app's
 * stored widget list in step with the home screen. Options-changed broadcasts go to the base
 * provider. For other broadcasts, each id of this class is recorded in SlitteApp.appWidgetArray if
 * findWidget does not know it, and its RemoteViews are built and pushed. Entries whose ids are not
 * placed under any of the four certificate widget classes are then removed and the list is saved.
 */
package com.Renrivo.android.slitte.widgets.appwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.javaLogger.Log

class Widget4x2Certificate : GreenPassWidgetBaseProvider() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.i("GreenPass", "onReceive ${intent?.action}")
        // Options changes are handed to the base provider and skip the refresh below.
        if (intent?.action == AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) {
            super.onReceive(context, intent)
            return
        }

        // A null context skips all work.
        if (context != null) {
            val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
            val mAppWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(
                    context,
                    Widget4x2Certificate::class.java
                )
            )
            // With no 4x2 widget placed, nothing is refreshed and the stored list is not pruned.
            if (mAppWidgetIds.isNotEmpty()) {
                intent?.getBooleanExtra(
                    "GREENPASS_WIDGET_START_SYNC",
                    false
                )

                for (widgetId in mAppWidgetIds) {
                    val options = appWidgetManager.getAppWidgetOptions(widgetId)
                    val minWidthInDP =
                        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                    val minHeightInDP =
                        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                    // An unknown id is stored with its minimum size in dp. An empty in-memory list
                    // is first reloaded from preferences, so the save keeps earlier entries. A
                    // null list skips the add.
                    if (findWidget(widgetId) == null) {
                        val data = AppWidgetDetails(widgetId, minWidthInDP, minHeightInDP)
                        if (SlitteApp.appWidgetArray?.isEmpty() == true) {
                            SlitteApp.appWidgetArray = SlitteApp.getAppWidgetListPref()
                        }
                        SlitteApp.appWidgetArray?.add(data)
                        SlitteApp.saveAppWidgetListPref()
                    }
                    val remoteViews: RemoteViews =
                        getRemoteViews(context, minWidthInDP, minHeightInDP, widgetId)

                    // The layout is adjusted before updateAppWidget, so the widget receives the
                    // finished views.
                    updateRemoteViewLayout(context, remoteViews)
                    appWidgetManager.updateAppWidget(widgetId, remoteViews)
                }

                // Drop stored widgets that no longer exist on the home screen
                val placedIds = listOf(Widget1x1CertificateSquare::class.java, Widget2x1CertificateSquare::class.java,
                    Widget3x1Certificate::class.java, Widget4x2Certificate::class.java)
                    .flatMap { appWidgetManager.getAppWidgetIds(ComponentName(context, it)).toList() }
                // The list must be non-null here or !! throws. Removal happens in place: stored
                // ids 5 and 9 with only 5 placed leave just 5.
                val iterator = SlitteApp.appWidgetArray!!.iterator()
                while (iterator.hasNext()) {
                    val widget = iterator.next()
                    if (placedIds.none { it == widget.id }) {
                        iterator.remove()
                    }
                }
                // Saved again after pruning, so preferences match the in-memory list.
                SlitteApp.saveAppWidgetListPref()
                return
            }
        }
    }
}
