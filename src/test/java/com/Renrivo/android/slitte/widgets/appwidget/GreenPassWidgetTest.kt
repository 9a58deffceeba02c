package com.Renrivo.android.slitte.widgets.appwidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GreenPassWidgetTest {

    @Test
    fun placedCertificateWidgetShowsTheStoredPassHolder() {
        val context: Context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("WALLET_GREENPASS", Context.MODE_PRIVATE).edit()
            .putString(
                "WALLET_GREENPASS_ITEM",
                """{"user":{"firstName":"Erika","lastName":"Mustermann","personId":"ABC-12345","verificationState":1},
                   "currentLevel":{"level":1,"isThreeG":true,"isThreeGPlus":false,"isTwoG":false,"isTwoGPlus":false}}"""
            ).commit()
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val id = widgets.createWidget(Widget3x1Certificate::class.java, R.layout.widget_3x1_cert)

        Widget3x1Certificate().onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE))

        val view = widgets.getViewFor(id)
        assertEquals("Erika Mustermann", view.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.mainLayout).visibility)
        // no QR code downloaded yet: the widget asks to add the certificate
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tvAddCert).visibility)
    }

    @Test
    fun anUpdateOfOneSizeKeepsTheOtherSizesStoredWidgets() {
        val context: Context = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val big = widgets.createWidget(Widget4x2Certificate::class.java, R.layout.widget_4x2_cert)
        val wide = widgets.createWidget(Widget3x1Certificate::class.java, R.layout.widget_3x1_cert)

        Widget4x2Certificate().onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
        Widget3x1Certificate().onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
        Widget4x2Certificate().onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE))

        val stored = SlitteApp.appWidgetListPref.map { it.id }
        assertTrue("stored: $stored", stored.containsAll(listOf(big, wide)))
    }
}
