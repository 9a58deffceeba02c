package com.Renrivo.android.chayns.calls.extensions

import com.Renrivo.android.chayns.calls.data.ILogger
import com.Renrivo.android.slitte.util.ChaynsCallLogger

/** The app's logger for calls. */
fun ILogger.Companion.getDefaultLogger(): ILogger = ChaynsCallLogger()
