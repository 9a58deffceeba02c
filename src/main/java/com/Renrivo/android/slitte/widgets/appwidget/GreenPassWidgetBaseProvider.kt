/*
 * Renders a home-screen widget from a WalletGreenPass that is stored as JSON in shared
 * preferences. onUpdate does not draw anything; when a pass is stored it only starts
 * GreenPassService through a PendingIntent. onAppWidgetOptionsChanged works in three steps:
 * getRemoteViews picks the 4x2 or 3x1 layout from the widget's minimum size,
 * updateRemoteViewLayout fills it, and the result is pushed to AppWidgetManager. Filling reads the
 * QR and profile images that FileManager resolves, decodes them downsampled, crops the photo into
 * a bordered circle and, for the large layout, toggles the level indicators. Each method re-reads
 * the preferences, so the widget shows whatever JSON is stored at call time.
 */
package com.Renrivo.android.slitte.widgets.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.Renrivo.android.helpers.getPendingIntentFlag
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.data.model.WalletGreenPass
import com.Renrivo.android.slitte.service.GreenPassService
import com.Renrivo.android.slitte.util.TimeUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogstashData
import java.io.File

/**
 * The class is open so subclasses can reuse the rendering or override updateRemoteViewLayout. It
 * holds no fields; all state comes from preferences, files and SlitteApp.appWidgetArray.
 */
open class GreenPassWidgetBaseProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.i("GreenPass", "onUpdate " + appWidgetIds.size)

        try {
            // Nothing is sent when no pass JSON is stored, and no RemoteViews are touched in this
            // method.
            getWalletGreenPassPref(context)?.let { walletGreenPass ->
                val intent = Intent(context, GreenPassService::class.java)
                val pendingIntent = PendingIntent.getService(context, 0, intent, getPendingIntentFlag(0, false))
                pendingIntent.send()

                val logstash = LogstashData()
                // If user or personId is null, the !! throws and the catch below logs it; by then
                // the service request has already been sent.
                logstash.personId = walletGreenPass.user?.personId!!
                Log.i("GreenPass", "GreenPassWidget onUpdate", logstash)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("GreenPass", e, "Failed to setOnClick for widget - BaseProvider")
        }
    }

    /**
     * Fills the given RemoteViews in place, and the caller must then push them to
     * AppWidgetManager. An exception is only printed, which leaves the views partly filled.
     */
    open fun updateRemoteViewLayout(context: Context, remoteView: RemoteViews) {
        val openIntent = Intent(context, SlitteSplashScreenActivity::class.java)
        openIntent.putExtra(GREENPASS_WIDGET_REQUEST_CODE, 0)
        // FLAG_UPDATE_CURRENT with request code 0 makes repeated calls reuse one PendingIntent and
        // refresh its extras.
        val openPendingIntent: PendingIntent =
            PendingIntent.getActivity(context, 0, openIntent, getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))

        try {
            // The click target is set before anything that can throw, so a tap still opens the
            // splash screen if rendering fails later.
            remoteView.setOnClickPendingIntent(R.id.rlRootLayout, openPendingIntent)

            val walletGreenPass = getWalletGreenPassPref(context)
            val qrPath: String = FileManager.getImagePath(
                context,
                FileManager.eImageTypes.greenPassQrImage,
                "greenpass_qrimage.jpg"
            )
            if (walletGreenPass != null) {
                // The QR file's presence picks the green background, and its absence the grau one.
                // The 4x2 layout has its own drawables, and any other layout gets the 3x1 ones.
                if (FileManager.existsFile(qrPath)) {
                    if (remoteView.layoutId == R.layout.widget_4x2_cert)
                        remoteView.setInt(R.id.mainLayout, "setBackgroundResource", R.drawable.widget_4x2_green)
                    else
                        remoteView.setInt(R.id.mainLayout, "setBackgroundResource", R.drawable.widget_3x1_green)
                } else {
                    if (remoteView.layoutId == R.layout.widget_4x2_cert)
                        remoteView.setInt(R.id.mainLayout, "setBackgroundResource", R.drawable.widget_4x2_grau)
                    else
                        remoteView.setInt(R.id.mainLayout, "setBackgroundResource", R.drawable.widget_3x1_grau)
                }

                // A layout id other than these two, for example from a subclass, skips the name
                // and photo.
                if (remoteView.layoutId == R.layout.widget_3x1_cert || remoteView.layoutId == R.layout.widget_4x2_cert) {
                    remoteView.setViewVisibility(R.id.mainLayout, View.VISIBLE)
                    remoteView.setViewVisibility(R.id.defaultLayout, View.GONE)

                    // Missing names become empty strings, so a pass without a user shows a single
                    // space.
                    remoteView.setTextViewText(R.id.tvName, "${walletGreenPass.user?.firstName ?: ""} ${walletGreenPass.user?.lastName ?: ""}")
                    remoteView.setTextViewText(R.id.tvBirthday, TimeUtil.parseBirthday(walletGreenPass.user?.birthday) ?: "")

                    val profilePath: String = FileManager.getImagePath(
                        context,
                        FileManager.eImageTypes.greenPassUserImage,
                        "greenpass_userimage.jpg"
                    )
                    // Both target sides come from one dimension, so the request is square. A null
                    // result from decoding leaves the image view without a bitmap.
                    val bitmap: Bitmap? =
                        if (FileManager.existsFile(profilePath)) {
                            (decodeSampledBitmap(File(profilePath).absolutePath, context.resources.getDimension(R.dimen.green_pass_user_image_size).toInt(), context.resources.getDimension(R.dimen.green_pass_user_image_size).toInt()))
                        } else {
                            BitmapFactory.decodeResource(context.resources, R.drawable.unknown_user)
                        }
                    // The border is 1.5 dp in pixels. For example, density 2.0 gives a 3 px
                    // border, and createBitmapWithBorder then adds 3 px on each side.
                    var widthScale = 1.5f * Resources.getSystem().displayMetrics.density
                    remoteView.setImageViewBitmap(R.id.ivUserProfile, bitmap?.createBitmapWithBorder(widthScale, Color.WHITE))
                }

                // Only the large layout has the 2G/3G indicator views.
                if (remoteView.layoutId == R.layout.widget_4x2_cert) {
                    updateLevelLarge(context, remoteView)
                }

                // qrPath is checked again here, so the image shown normally matches the background
                // colour chosen above.
                val bitmapQr: Bitmap? = if (FileManager.existsFile(qrPath)) {
                    val bitmap = (decodeSampledBitmap(File(qrPath).absolutePath, context.resources.getDimension(R.dimen.green_pass_qr_image_size).toInt(), context.resources.getDimension(R.dimen.green_pass_qr_image_size).toInt()))
                    // dont show addCertText, if certificate was earlier added
                    remoteView.setViewVisibility(R.id.tvAddCert, View.GONE)
                    bitmap
                } else {
                    val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.default_cert)
                    // show addCertText, if certificate wasn't earlier added
                    remoteView.setViewVisibility(R.id.tvAddCert, View.VISIBLE)
                    bitmap
                }

                remoteView.setImageViewBitmap(R.id.ivQrCode, bitmapQr)

            } else {
                // With no stored pass, only the default layout is shown; texts and images stay as
                // they were.
                remoteView.setViewVisibility(R.id.mainLayout, View.GONE)
                remoteView.setViewVisibility(R.id.defaultLayout, View.VISIBLE)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Decode the image file downsampled towards the requested size
     *
     * @param reqWidth  - requested width of the Bitmap
     * @param reqHeight - requested height of the Bitmap
     * @return returns the decoded Bitmap, or null on failure
     */
    fun decodeSampledBitmap(
        _fileName: String,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap? {
        // Decoding happens in two passes: the first reads only the bounds, so no pixels are
        // allocated before the sample size is known. A file that cannot be decoded gives null from
        // the second decodeFile, and any exception also returns null.
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(_fileName, options)

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            return BitmapFactory.decodeFile(_fileName, options)
        } catch (e: Exception) {
            Log.e("GreenPassWidget", e, "decodeSampledBitmap")
            return null
        }
    }

    /**
     * Returns the largest power of two for which both halved sides, divided by it, still exceed
     * the request, so the decoded image is never smaller than requested. For example, 1000x800
     * with a 200x200 request gives halves 500x400. The factor 1 passes because 500>200 and
     * 400>200. The factor 2 gives 250 and 200, and 200>200 fails, so the result is 2 and the
     * decode is 500x400. An image no larger than the request on both sides gets 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Reads the pass again and shows one On/Off view per level. A null currentLevel counts as
     * false, so all Off views show. INVISIBLE keeps the hidden view's space, so swapping On and
     * Off does not shift the layout.
     */
    fun updateLevelLarge(context: Context, remoteView: RemoteViews) {
        getWalletGreenPassPref(context)?.let { walletGreenPass ->
            // set 2GPlus
            if (walletGreenPass.currentLevel?.isTwoGPlus == true) {
                remoteView.setViewVisibility(R.id.tv2GPlusOff, View.INVISIBLE)
                remoteView.setViewVisibility(R.id.tv2GPlusOn, View.VISIBLE)
            } else {
                remoteView.setViewVisibility(R.id.tv2GPlusOff, View.VISIBLE)
                remoteView.setViewVisibility(R.id.tv2GPlusOn, View.INVISIBLE)
            }

            // set 2G
            if (walletGreenPass.currentLevel?.isTwoG == true) {
                remoteView.setViewVisibility(R.id.tv2GOff, View.INVISIBLE)
                remoteView.setViewVisibility(R.id.tv2GOn, View.VISIBLE)
            } else {
                remoteView.setViewVisibility(R.id.tv2GOff, View.VISIBLE)
                remoteView.setViewVisibility(R.id.tv2GOn, View.INVISIBLE)
            }

            // set 3GPlus
            if (walletGreenPass.currentLevel?.isThreeGPlus == true) {
                remoteView.setViewVisibility(R.id.tv3GPlusOff, View.INVISIBLE)
                remoteView.setViewVisibility(R.id.tv3GPlusOn, View.VISIBLE)
            } else {
                remoteView.setViewVisibility(R.id.tv3GPlusOff, View.VISIBLE)
                remoteView.setViewVisibility(R.id.tv3GPlusOn, View.INVISIBLE)
            }

            // set 3G
            if (walletGreenPass.currentLevel?.isThreeG == true) {
                remoteView.setViewVisibility(R.id.tv3GOff, View.INVISIBLE)
                remoteView.setViewVisibility(R.id.tv3GOn, View.VISIBLE)
            } else {
                remoteView.setViewVisibility(R.id.tv3GOff, View.VISIBLE)
                remoteView.setViewVisibility(R.id.tv3GOn, View.INVISIBLE)
            }

        }
    }

    /**
     * Finds the smallest n of at least 2 with 70n−30 ≥ size and returns n−1. For example, 110
     * stops at n=2 and gives 1, and 250 stops at n=4 (250 is not < 250) and gives 3. Any size up
     * to 110 gives 1.
     */
    private fun getCellsForSize(size: Int): Int {
        var n = 2
        while (70 * n - 30 < size) {
            ++n
        }
        return n - 1
    }

    /**
     * Re-render the widget with a layout fitting its size when the AppWidgetOptions change
     */
    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // The minimum sizes are read from the manager for this id, not from newOptions.
        val options = appWidgetManager!!.getAppWidgetOptions(appWidgetId)

        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        newOptions?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        newOptions?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

        // Context and manager are both required: with either one null, the !! operators throw.
        val updateViews: RemoteViews? =
            context?.let { getRemoteViews(it, minWidth, minHeight, appWidgetId) }

        // The views are filled before updateAppWidget so the pushed RemoteViews are already
        // complete.
        updateRemoteViewLayout(context!!, updateViews!!)
        appWidgetManager.updateAppWidget(appWidgetId, updateViews)

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * Determine appropriate view based on width / height provided.
     */
    fun getRemoteViews(
        context: Context,
        minWidth: Int,
        minHeight: Int,
        appWidgetId: Int
    ): RemoteViews {
        // The large layout needs more than 2 height cells and more than 4 width cells, which by
        // getCellsForSize means minHeight > 180 and minWidth > 320. For example, 330x200 is large,
        // while 320x200 gives 4 width cells and falls back to 3x1.
        return if (getCellsForSize(minHeight) > 2 && getCellsForSize(minWidth) > 4)
            RemoteViews(context.packageName, R.layout.widget_4x2_cert)
        else
            RemoteViews(context.packageName, R.layout.widget_3x1_cert)
    }

    /**
     * Returns null when the context is null or the key is absent, because Gson returns null for
     * null JSON. Malformed JSON throws from fromJson; onUpdate and updateRemoteViewLayout catch
     * that in their try blocks.
     */
    fun getWalletGreenPassPref(context: Context?): WalletGreenPass? {
        val gson = Gson()
        val preferences = context?.getSharedPreferences("WALLET_GREENPASS", Context.MODE_PRIVATE)

        val jsonItem: String? = preferences?.getString("WALLET_GREENPASS_ITEM", null)

        return gson.fromJson<WalletGreenPass?>(
            jsonItem,
            object : TypeToken<WalletGreenPass>() {}.type
        )
    }

    /**
     * Produces a copy enlarged by twice the border (truncated to int), with the image cut to a
     * centred circle whose radius is the smaller half-side, then ringed by a stroke. For example,
     * 100x80 with border 3 gives 106x86, centre (53,43) and radius 40. The stroke is centred on
     * the circle edge, so it spans 38.5 to 41.5.
     */
    fun Bitmap.createBitmapWithBorder(borderSize: Float, borderColor: Int): Bitmap {
        val borderOffset = (borderSize * 2).toInt()
        val halfWidth = width / 2
        val halfHeight = height / 2
        val circleRadius = Math.min(halfWidth, halfHeight).toFloat()
        val newBitmap = Bitmap.createBitmap(
            width + borderOffset,
            height + borderOffset,
            Bitmap.Config.ARGB_8888
        )

        // Center coordinates of the image
        val centerX = halfWidth + borderSize
        val centerY = halfHeight + borderSize

        val paint = Paint()
        val canvas = Canvas(newBitmap).apply {
            // Set transparent initial area
            drawARGB(0, 0, 0, 0)
        }

        // Anti aliasing smooths out the edges
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        // This opaque circle, drawn in the default paint colour, is the mask: only its pixels
        // carry alpha for the next draw.
        canvas.drawCircle(centerX, centerY, circleRadius, paint)

        // Draw the image
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // SRC_IN keeps image pixels only where the circle was drawn, so the corners stay
        // transparent.
        canvas.drawBitmap(this, borderSize, borderSize, paint)

        // Draw the stroke around the circle
        paint.xfermode = null
        paint.style = Paint.Style.STROKE
        paint.color = borderColor
        paint.strokeWidth = borderSize
        canvas.drawCircle(centerX, centerY, circleRadius, paint)

        return newBitmap
    }

    private fun getColumns(size: Float, appWidgetId: Int): Int =
        findWidget(appWidgetId)?.let {
            (findWidget(appWidgetId)!!.width.let {
                (Math.rint((size / it).toDouble()).toFloat()).toInt()
            })
        } ?: 1

    private fun getRows(size: Float, appWidgetId: Int): Int =
        findWidget(appWidgetId)?.let {
            (findWidget(appWidgetId)!!.height.let {
                (Math.rint((size / it).toDouble()).toFloat()).toInt()
            })
        } ?: 1

    /**
     * Scans the shared SlitteApp.appWidgetArray. It returns null when the array is null, empty or
     * has no match; with duplicate ids, the last match wins.
     */
    fun findWidget(appWidgetId: Int): AppWidgetDetails? {
        var mAppWidget: AppWidgetDetails? = null
        if (!SlitteApp.appWidgetArray.isNullOrEmpty()) {
            for (widget in SlitteApp.appWidgetArray!!) {
                if (widget.id == appWidgetId) {
                    mAppWidget = widget
                }
            }
        }

        return mAppWidget
    }

    /**
     * These are string keys for intents. In this file only GREENPASS_WIDGET_REQUEST_CODE is used,
     * as the name of an extra.
     */
    companion object {
        const val SCANNER_WIDGET_REQUEST_CODE = "SCANNER_WIDGET_REQUEST_CODE"
        const val GREENPASS_WIDGET_REQUEST_CODE = "GREENPASS_WIDGET_REQUEST_CODE"
        const val GREENPASS_WIDGET_START_SYNC = "GREENPASS_WIDGET_START_SYNC"
        const val GREENPASS_WIDGET_UPDATE = "GREENPASS_WIDGET_UPDATE"
        const val GREENPASS_SERVICE_UPDATE = "GREENPASS_SERVICE_UPDATE"
    }
}
