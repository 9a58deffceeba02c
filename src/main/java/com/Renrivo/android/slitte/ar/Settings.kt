/*
 * Declares Settings, taking a Context that the class neither stores nor uses.
 */
package com.Renrivo.android.slitte.ar

import android.content.Context

class Settings(context: Context)
