/*
 * Registers a JavaScript callback for error reports: call() sets a lambda as
 * handler.errorListener, and each RegisterErrorListenerCallResponse later passed to it is injected
 * under the callback name. The response stores its error code as an ErrorCodes ordinal, and
 * parseErrorCode turns such a number back into the enum.
 */
package com.Renrivo.android.chayns.calls.action.base

class RegisterErrorListenerCall : BaseChaynsCall() {

    private lateinit var callback : String

    override fun filterRequiredParameters(): Array<out Any?> {
        // Reading callback throws if it was never assigned, since it is lateinit.
        return arrayOf(callback)
    }

    override fun call() {

        handler.errorListener = { value : RegisterErrorListenerCallResponse ->

            injectJavascript(callback , value)
        }
    }

    companion object {

        var MESSAGE_WRONG_TYPE = "Field %1\$s is typeof %2\$s expected %3\$s"
        var MESSAGE_MISSING = "Required field(s) are null: %1\$s"
        @JvmField
        var MESSAGE_UNKOWN_CALL = "chaynsCall %1\$s doesn't exist"
    }

    class RegisterErrorListenerCallResponse constructor(

            @Transient private val value: Any,
            private val action: Int,
            errorCodeEnum: ErrorCodes = ErrorCodes.UNKNOWN_ERROR,
            private val message: String
    ) {
        /**
         * Stored as the enum ordinal, e.g. INVALID_DATA gives 4 and the default UNKNOWN_ERROR
         * gives 3.
         */
        private val errorCode: Int = errorCodeEnum.ordinal
    }

    enum class ErrorCodes {
        WRONG_VARIABLE_TYPE,
        MISSING_VARIABLE,
        UNKOWN_CALL,
        UNKNOWN_ERROR,
        INVALID_DATA,
        CALL_NOT_INSTANTIATED;

        companion object {

            /**
             * Linear scan by ordinal; null, negative or too large numbers such as 6 return null,
             * and reordering the constants changes every code.
             */
            fun parseErrorCode(errorCode: Int?): ErrorCodes? {

                for (code in values()) {

                    if (errorCode != null && code.ordinal == errorCode) {
                        return code
                    }
                }

                return null
            }
        }
    }
}
