/*
 * Accepts a context but keeps no state and has no members.
 */
package com.Renrivo.android.slitte.ar

import android.content.Context

@Suppress("UNUSED_PARAMETER")
class Footprint(context: Context)
