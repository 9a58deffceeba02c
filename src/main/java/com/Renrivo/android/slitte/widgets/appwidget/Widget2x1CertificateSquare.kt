/*
 * Redraws every placed 2x1 certificate widget on each broadcast except an options change, which is
 * passed to the base provider. Each id is drawn through getRemoteViews with its min width and
 * height, then filled by updateRemoteViewLayout and pushed. Ids unknown to findWidget get an
 * AppWidgetDetails entry in SlitteApp.appWidgetArray, saved immediately. After drawing, the list
 * is pruned of ids not placed under any of the four certificate providers and saved again. That
 * prune runs only when this provider has at least one placed instance, because it sits inside the
 * non-empty check.
 */
package com.Renrivo.android.slitte.widgets.appwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.javaLogger.Log

class Widget2x1CertificateSquare : GreenPassWidgetBaseProvider()  {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.i("GreenPass", "onReceive ${intent?.action}")

        // Options changes skip the tracking list and go to the base provider's handling.
        if (intent?.action == AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) {
            super.onReceive(context, intent)
            return
        }

        // A null context ends the method with nothing redrawn or pruned.
        if(context != null) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds: IntArray =
                appWidgetManager.getAppWidgetIds(
                    ComponentName(
                        context,
                        Widget2x1CertificateSquare::class.java
                    )
                )

            // With no instance of this provider placed, neither the drawing loop nor the prune
            // step runs.
            if (appWidgetIds.isNotEmpty()){
                intent?.getBooleanExtra("GREENPASS_WIDGET_START_SYNC", false)

                for (mAppWidgetId in appWidgetIds) {
                    val options = appWidgetManager.getAppWidgetOptions(mAppWidgetId)
                    // Bundle.getInt gives 0 for a missing key, so an instance without size options
                    // is recorded and drawn as 0 by 0.
                    val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                    val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

                    // update appWidgetArray in Slitte App
                    var detailsWidget = findWidget(mAppWidgetId)
                    if (detailsWidget == null) { //does not exist => new added
                        detailsWidget = AppWidgetDetails(mAppWidgetId, minWidth, minHeight)

                        // slitte app appWidgetArray empty for real?
                        if(SlitteApp.appWidgetArray?.isEmpty() == true) {
                            // An empty in-memory list is replaced by the stored preference list
                            // before the new entry is added. This keeps the save below from
                            // replacing stored entries with a single item.
                            SlitteApp.appWidgetArray = SlitteApp.appWidgetListPref
                        }
                        SlitteApp.appWidgetArray?.add(detailsWidget)
                        SlitteApp.saveAppWidgetListPref()
                    }

                    // The views depend on this id's sizes, so they are rebuilt per id before
                    // updateRemoteViewLayout fills them.
                    val views = getRemoteViews(context, minWidth, minHeight, mAppWidgetId)
                    updateRemoteViewLayout(context, views)

                    appWidgetManager.updateAppWidget(mAppWidgetId, views)
                }

                //remove old widgets
                val placedIds = listOf(Widget1x1CertificateSquare::class.java, Widget2x1CertificateSquare::class.java,
                    Widget3x1Certificate::class.java, Widget4x2Certificate::class.java)
                    .flatMap { appWidgetManager.getAppWidgetIds(ComponentName(context, it)).toList() }
                // Example: the list holds 3, 4 and 8 while the placed ids are 3 and 8; only 4 is
                // removed.
                val iterator = SlitteApp.appWidgetArray?.iterator()
                // Entries whose id is not placed for any of the certificate providers sharing the
                // list are removed, then the list is saved.
                while (iterator?.hasNext()!!) {
                    val widget = iterator.next()
                    if (placedIds.firstOrNull { id ->
                            id == widget.id
                        } == null) {
                        iterator.remove()
                    }
                }
                // The save runs even when nothing was removed, writing the list back as it stands.
                SlitteApp.saveAppWidgetListPref()
            }
        }
    }
}
