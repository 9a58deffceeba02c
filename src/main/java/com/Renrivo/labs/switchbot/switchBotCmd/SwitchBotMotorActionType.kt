package com.renrivo.labs.switchbot.switchBotCmd

/**
 * Holds named byte codes 0x00 to 0x04 for five motor operations.
 */
object SwitchBotMotorActionType {
    const val Press = 0x00;
    const val TurnOn = 0x01;
    const val TurnOff = 0x02;
    const val Down = 0x03;
    const val Up = 0x04
}
