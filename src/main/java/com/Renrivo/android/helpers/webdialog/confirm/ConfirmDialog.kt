package com.Renrivo.android.helpers.webdialog.confirm

/**
 * Content of a confirm web dialog; it goes to the dialog page as JSON.
 */
data class ConfirmDialog(
    val title: String,
    val message: String,
    val buttons: Array<ConfirmButton>
) {
    /**
     * What the dialog page returns: the buttonType of the pressed button, -1 when it was closed
     * without one.
     */
    data class Result(val buttonType: Int = -1)

    override fun equals(other: Any?): Boolean =
        other is ConfirmDialog && title == other.title && message == other.message &&
            buttons.contentEquals(other.buttons)

    override fun hashCode(): Int = (title.hashCode() * 31 + message.hashCode()) * 31 + buttons.contentHashCode()
}
