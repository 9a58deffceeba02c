/*
 * Declares an empty class with no members or constructor parameters.
 */
package com.Renrivo.android.slitte.ar

class ArAvailabilityHelper
