/*
 * Models the native print result codes and turns them into outcomes. parseFromNativeCode maps a
 * raw integer to a code, and checkSuccess on that code either returns for success or throws an
 * EpsonException whose type reflects the failure. Values run from 0 to 49, plus 255 for a general
 * failure.
 */
package com.renrivo.android.epsonprinter.enums

import com.renrivo.android.epsonprinter.models.EpsonException
import com.renrivo.android.epsonprinter.util.EpsonLog
import com.renrivo.loggerInterface.LogData

enum class PrintCallbackCode(val value:Int) {
    CODE_SUCCESS(0),
    CODE_ERR_TIMEOUT(1),
    CODE_ERR_NOT_FOUND(2),
    CODE_ERR_AUTORECOVER(3),
    CODE_ERR_COVER_OPEN(4),
    CODE_ERR_CUTTER(5),
    CODE_ERR_MECHANICAL(6),
    CODE_ERR_EMPTY(7),
    CODE_ERR_UNRECOVERABLE(8),
    CODE_ERR_SYSTEM(9),
    CODE_ERR_PORT(10),
    CODE_ERR_INVALID_WINDOW(11),
    CODE_ERR_JOB_NOT_FOUND(12),
    CODE_PRINTING(13),
    CODE_ERR_SPOOLER(14),
    CODE_ERR_BATTERY_LOW(15),
    CODE_ERR_TOO_MANY_REQUESTS(16),
    CODE_ERR_REQUEST_ENTITY_TOO_LARGE(17),
    CODE_CANCELED(18),
    CODE_ERR_NO_MICR_DATA(19),
    CODE_ERR_ILLEGAL_LENGTH(20),
    CODE_ERR_NO_MAGNETIC_DATA(21),
    CODE_ERR_RECOGNITION(22),
    CODE_ERR_READ(23),
    CODE_ERR_NOISE_DETECTED(24),
    CODE_ERR_PAPER_JAM(25),
    CODE_ERR_PAPER_PULLED_OUT(26),
    CODE_ERR_CANCEL_FAILED(27),
    CODE_ERR_PAPER_TYPE(28),
    CODE_ERR_WAIT_INSERTION(29),
    CODE_ERR_ILLEGAL(30),
    CODE_ERR_INSERTED(31),
    CODE_ERR_WAIT_REMO(32),
    CODE_ERR_DEVICE_BUSY(33),
    CODE_ERR_IN_USE(34),
    CODE_ERR_CONNECT(35),
    CODE_ERR_DISCONNECT(36),
    CODE_ERR_MEMORY(37),
    CODE_ERR_PROCESSING(38),
    CODE_ERR_PARAM(39),
    CODE_ERR_GET_JSON_SIZE(40),
    CODE_ERR_DIFFERENT_MODEL(41),
    CODE_ERR_DIFFERENT_VERSION(42),
    CODE_ERR_DATA_CORRUPTED(43),
    CODE_ERR_IO(44),
    CODE_RETRY(45),
    CODE_ERR_RECOVERY_FAILURE(46),
    CODE_ERR_JSON_FORMAT(47),
    CODE_NO_PASSWORD(48),
    CODE_ERR_INVALID_PASSWORD(49),

    CODE_ERR_FAILURE(255);

    /**
     * Only CODE_SUCCESS returns; six codes get dedicated exception types, and every other code,
     * including CODE_PRINTING and CODE_CANCELED, throws GENERAL_PRINTCODE_ERROR with the code
     * attached.
     */
    fun checkSuccess(){

        // Log data carrying the code is built once and attached to whichever dedicated exception
        // is thrown.
        val data = LogData().add("code", this)
        when(this){
            CODE_SUCCESS -> return
            CODE_ERR_COVER_OPEN -> throw EpsonException(EpsonExceptionType.COVER_IS_OPEN, data)
            CODE_ERR_MECHANICAL -> throw EpsonException(EpsonExceptionType.MECHANICAL_ERROR, data)
            CODE_ERR_BATTERY_LOW -> throw EpsonException(EpsonExceptionType.LOW_BATTERY, data)
            CODE_ERR_DEVICE_BUSY -> throw EpsonException(EpsonExceptionType.PRINTER_IS_BUSY, data)
            CODE_ERR_TIMEOUT -> throw EpsonException(EpsonExceptionType.EXECUTION_TIMEOUT, data)
            CODE_ERR_MEMORY -> throw EpsonException(EpsonExceptionType.MEMORY_ERROR, data)
            else -> throw EpsonException(EpsonExceptionType.GENERAL_PRINTCODE_ERROR, "print result code is not ok", LogData().add("code", this))
        }
    }


    companion object{

        /**
         * Linear search over all codes by value; for example 255 gives CODE_ERR_FAILURE, while 50
         * matches nothing, is logged as an unknown enum value and returns null, so callers must
         * handle null before calling checkSuccess.
         */
        fun parseFromNativeCode(nativeCode:Int):PrintCallbackCode? {
            for(code in PrintCallbackCode.values()){
                if(code.value == nativeCode){
                    return code
                }
            }
            EpsonLog.logUnknownEnum("PrintCallbackCode", nativeCode)
            return null
        }
    }

}
