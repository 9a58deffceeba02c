/*
 * Holds the model files and placement for one AR view; uniqueId gets a new random UUID per
 * constructed instance, so two DTOs built from the same data differ.
 */
package com.Renrivo.android.slitte.ar

import com.Renrivo.android.chayns.calls.action.general.OpenARViewCall

import java.io.File
import java.util.UUID

data class ArCoreDTO(
    var models: List<File>,
    val positionType: Int,
    val positionValue: OpenARViewCall.PositionValue,
    val uniqueId : UUID = UUID.randomUUID()
)
