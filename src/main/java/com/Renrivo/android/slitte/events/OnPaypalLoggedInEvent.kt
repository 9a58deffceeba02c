/*
 * Holds an access code and canceled flag, but without data-class equality.
 */
package com.Renrivo.android.slitte.events

class OnPaypalLoggedInEvent(val accessCode: String?, val canceled: Boolean)
