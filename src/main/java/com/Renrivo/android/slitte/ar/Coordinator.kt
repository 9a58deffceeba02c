/*
 * Keeps three callbacks for taps, node selection and node focus; the context parameter is accepted
 * but not stored.
 */
package com.Renrivo.android.slitte.ar

import android.content.Context
import android.view.MotionEvent

@Suppress("UNUSED_PARAMETER")
class Coordinator(
    context: Context,
    private val onArTap: (MotionEvent) -> Unit,
    private val onNodeSelected: (Nodes?, Nodes?) -> Unit,
    private val onNodeFocused: (Nodes?) -> Unit
)
