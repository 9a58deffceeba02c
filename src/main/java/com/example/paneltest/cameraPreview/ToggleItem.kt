package com.example.paneltest.cameraPreview

/**
 * One option of the scanner's toggle switch (e.g. normal or permanent scan mode, flash).
 *
 * @param id Unique id, also the value saved as the last selected mode.
 * @param icon Font Awesome icon name shown in the switch.
 * @param description Text shown when the option is selected.
 * @param order Position in the switch; smaller comes first.
 * @param isSafePosition The option is a mode that is saved and restored; other options only act
 * while they are selected.
 * @param resetAction [action] runs again when the option is left, to undo it (e.g. flash off).
 * @param requirements What the option needs to be shown.
 * @param action Runs when the option is selected.
 */
class ToggleItem(
    val id: String,
    val icon: String,
    var description: String?,
    val order: Int = 0,
    val isSafePosition: Boolean = false,
    val resetAction: Boolean = false,
    val requirements: Requirements = Requirements(),
    val action: (Unit) -> Unit
) {
    /** The option is only shown while the camera runs, or only if it has a flash unit. */
    data class Requirements(val needsCamera: Boolean = false, val needsFlash: Boolean = false)
}
