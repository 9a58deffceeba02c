package com.Renrivo.android.chayns.calls.action.general

import android.graphics.Color
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * A call to show a dialog with up to three buttons.
 * A text input is possible as well.
 * The pressed button is returned to the callback as a JSON object with a :code:'buttonType' property.
 *
 * @property callback Full path to a callback function to return the given arguments as Json.
 * @property dialog Dialog containing various elements to customize dialog appearance.
 */
class ShowDialogCall : BaseChaynsCall() {

    private lateinit var callback: String
    private lateinit var dialog: Dialog

    enum class ButtonTypes(val value: Int) {
        CANCEL(-1),
        NEGATIVE(0),
        POSITIVE(1)
    }

    enum class InputType {
        NORMAL,
        PASSWORD,
        NUMBER
    }

    /**
     * Data class for choosing dialog options
     *
     * @property title Title of the dialog
     * @property message Message of the dialog
     * @property buttons List of buttons
     * @property text Optional text of the dialog
     * @property quickfind Activate the search plugin
     * @property displayMe Show my name?
     * @property placeholderColor Color of placeholder text as string in RGB
     * @property textColor Color of text as string in RGB
     * @property cancelable Dialog is cancelable?
     * @property type View type as INTEGER. Default is NORMAL
     *      NORMAL = 0,
     *      PASSWORD = 1,
     *      NUMBER = 2
     *
     *      @see<InputType>
     */
    data class Dialog(
            val title: String,
            val text: String? = null,
            val message: String,
            val buttons: ArrayList<Button>,
            val multiselect: Boolean = false,
            val quickfind: Boolean = false,
            val displayMe: Boolean = false,
            val placeholderText: String? = null,
            val placeholderColor: String? = null,
            val textColor: String? = null,
            val cancelable: Boolean = true,
            val type: Int = 0
    ) {

        /**
         * get a dialog button
         *
         * @param type get button by given ID
         *
         * @return dialog button
         */
        fun getButton(type: ButtonTypes): Button? {
            return buttons.firstOrNull { button ->
                button.getButtonType()?.value == type.value
            }
        }

        /**
         * get a dialog button's text
         *
         * @param type get button by given ID
         *
         * @return dialog button's text
         */
        fun getButtonText(type: ButtonTypes): String? {
            return getButton(type)?.text
        }

        /**
         * get a dialog button's icon
         *
         * @param type get button by given ID
         *
         * @return dialog button's icon
         */
        fun getButtonIcon(type: ButtonTypes): Icon? {
            return getButton(type)?.icon
        }

        /**
         * get a dialog button's collapse time
         *
         * @param type get button by given ID
         *
         * @return dialog button's collapse time
         */
        fun getButtonCloseTime(type: ButtonTypes): Int? {
            return getButton(type)?.collapseTime
        }

        /**
         * Retrieve set input type. Default is normal.
         *
         * @return given input type
         */
        fun getInputType(): InputType {
            return if (this.type < InputType.values().size) InputType.values()[type] else InputType.NORMAL
        }
    }

    /**
     * Button class to set buttons
     *
     * @property text Text value of button
     * @property textColor Text color of button as RGB string.
     * @property backgroundColor Background color of button as RGB string.
     * @property buttonType Dialog button type
     *      CANCEL = -1,
     *      NEGATIVE = 0,
     *      POSITIVE = 1
     *
     *     @see<ButtonTypes>
     * @property icon Button icon
     * @property collapseTime Close time of the button.
     */
    class Button(
            val text: String,
            val textColor: String? = null,
            val backgroundColor: String? = null,
            private val buttonType: Int = ButtonTypes.NEGATIVE.value,
            val icon: Icon? = null,
            val collapseTime: Int = 0
    ) {

        fun getButtonType(): ButtonTypes? {
            return ButtonTypes.values().firstOrNull { it.value == buttonType }
        }

        /**
         * parse a button's background color as INTEGER
         *
         * @return button background color
         */
        fun parseBackgroundColor(): Int {
            backgroundColor?.let {
                return try {
                    Color.parseColor(it)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Integer.MIN_VALUE
                }
            }
            return Integer.MIN_VALUE
        }

        /**
         * parse a button's text color as INTEGER
         *
         * @return button text color
         */
        fun parseTextColor(): Int {
            textColor?.let {
                return try {
                    Color.parseColor(it)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Integer.MIN_VALUE
                }
            }
            return Integer.MIN_VALUE
        }
    }

    /**
     * icon of dialog button
     *
     * @property name Name of button icon
     * @property color Color of button icon as RGB string.
     */
    data class Icon(
            val name: String,
            val color: String? = null,
    )

    internal override fun filterRequiredParameters(): Array<Any> {
        return arrayOf(callback, dialog)
    }

    override fun call() {
        execute(dialog) { buttonType: ButtonTypes ->
            injectJavascript(callback, ShowDialogCallResponse(buttonType))
        }
    }

    private inner class ShowDialogCallResponse(_buttonType: ButtonTypes) {
        val buttonType: Int = _buttonType.value
    }
}
