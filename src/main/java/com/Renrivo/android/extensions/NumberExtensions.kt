package com.Renrivo.android.extensions

import android.content.res.Resources

/**
 * Converts a dp value to whole pixels with the screen density, truncating: 0.5.dpToPx() is 0 at
 * density 1.0 and 1 at density 2.0.
 */
fun Number.dpToPx(): Int = (toFloat() * Resources.getSystem().displayMetrics.density).toInt()
