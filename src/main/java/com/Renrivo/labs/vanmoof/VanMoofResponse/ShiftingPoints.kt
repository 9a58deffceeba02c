/*
 * Holds six shift-point bytes, three for shifting up and three for shifting down, and checks them
 * against each other before they are used. validate runs the private checks in a fixed order and
 * throws a DeviceException naming the first field that breaks its ordering rule, while isSame
 * compares two instances field by field.
 */
package com.renrivo.labs.vanmoof.VanMoofResponse

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType

class ShiftingPoints(
        var upTwo: Byte,
        var upThree: Byte,
        var upFour: Byte,
        var downOne: Byte,
        var downTwo: Byte,
        var downThree: Byte) {

    /**
     * Compares all six fields by value, because the class does not override equals and == on two
     * instances would only compare references.
     */
    fun isSame(other: ShiftingPoints): Boolean{
        return upTwo == other.upTwo && upThree == other.upThree && upFour == other.upFour && downOne == other.downOne && downTwo == other.downTwo && downThree == other.downThree
    }

    /**
     * The checks run from upTwo to downThree, so with upTwo = 10 and upThree = 8 the message names
     * upTwo, even though upThree is also out of order.
     */
    @Throws(DeviceException::class)
    fun validate(){
        if(!validateUpTwo()){
            throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid 'upTwo' parameter")
        }
        if(!validateUpThree()){
            throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid 'upThree' parameter")
        }
        if(!validateUpFour()){
            throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid 'upFour' parameter")
        }
        if(!validateDownOne()){
            throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid 'downOne' parameter")
        }
        if(!validateDownTwo()){
            throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid 'downTwo' parameter")
        }
        if(!validateDownThree()){
            throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid 'downThree' parameter")
        }
    }

    private fun validateUpTwo(): Boolean {
        return upTwo <= upThree && upTwo <= upFour && upTwo >= downOne
    }

    private fun validateUpThree(): Boolean {
        return upThree >= upTwo && upThree <= upFour && upThree >= downOne && upThree >= downTwo
    }

    /**
     * upFour is the only point with an upper bound, maxPointSpeed (42), and downOne is the only
     * one checked against 0. Byte fields compare numerically with these Int limits.
     */
    private fun validateUpFour(): Boolean {
        return upFour >= upTwo && upFour >= upThree && upFour >= downOne && upFour >= downTwo && upFour >= downThree && upFour <= maxPointSpeed
    }

    private fun validateDownOne(): Boolean {
        return downOne <= upTwo && downOne <= upThree && downOne <= upFour && downOne <= downTwo && downOne <= downThree && downOne >= 0
    }

    /**
     * downTwo must lie between downOne and downThree and not exceed upThree or upFour. Several
     * rules are checked from both sides, so downTwo 15 with upThree 14 already fails
     * validateUpThree, and validate reports upThree rather than downTwo.
     */
    private fun validateDownTwo(): Boolean {
        return downTwo <= upThree && downTwo <= upFour && downTwo >= downOne && downTwo <= downThree
    }

    private fun validateDownThree(): Boolean {
        return downThree <= upFour && downThree >= downOne && downThree >= downTwo
    }

    companion object {
        const val maxPointSpeed: Int = 42
        const val minPointSpeed: Int = 0
    }

}
