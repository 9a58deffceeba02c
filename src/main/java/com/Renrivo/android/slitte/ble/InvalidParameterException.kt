/*
 * Defines an exception, with no message or cause, for invalid parameters.
 */
package com.Renrivo.android.slitte.ble

internal class InvalidParameterException : Exception() {
}
