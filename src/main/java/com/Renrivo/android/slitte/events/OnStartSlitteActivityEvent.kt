package com.Renrivo.android.slitte.events

/**
 * Posted once the navigation of a logged-in person is there: the login screen goes on to the main
 * screen.
 */
class OnStartSlitteActivityEvent
