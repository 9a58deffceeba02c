/*
 * Pairs an app widget id with its width and height.
 */
package com.Renrivo.android.slitte.widgets.appwidget

data class AppWidgetDetails(val id: Int, val width: Int, val height: Int)
