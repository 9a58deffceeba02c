/*
 * Wraps one call to the activity's applyUpdateUI so it can be posted as a Runnable, forwarding the
 * layout and all Ref holders unchanged. The refs are mutable boxes, so anything applyUpdateUI
 * writes into them is seen by every holder of the same refs.
 */
package com.Renrivo.android.slitte

import androidx.coordinatorlayout.widget.CoordinatorLayout

import kotlin.jvm.internal.Ref

class SlitteActivityUpdateUiRunnable(
    val layout: CoordinatorLayout,
    val activity: SlitteActivity,
    val booleanRef: Ref.BooleanRef,
    val intRef1: Ref.IntRef,
    val intRef2: Ref.IntRef,
    val intRef3: Ref.IntRef,
    val intRef4: Ref.IntRef,
    val intRef5: Ref.IntRef,
    val intRef6: Ref.IntRef,
    val intRef7: Ref.IntRef,
    val intRef8: Ref.IntRef
) : Runnable {
    override fun run() {
        this.activity.applyUpdateUI(
            this.layout,
            this.booleanRef,
            this.intRef1,
            this.intRef2,
            this.intRef3,
            this.intRef4,
            this.intRef5,
            this.intRef6,
            this.intRef7,
            this.intRef8
        )
    }
}
