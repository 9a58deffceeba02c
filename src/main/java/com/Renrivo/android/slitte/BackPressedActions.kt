package com.Renrivo.android.slitte

import android.app.Activity
import android.widget.Toast
import com.Renrivo.android.slitte.util.TextStrings
import kotlinx.coroutines.delay

/** How long a second back press counts as "close the app". */
private const val EXIT_PROMPT_DURATION_MS = 2000L

/**
 * Tells the user that another back press closes the app. Once the offer has run out, the force
 * login screen counts the next press as a first one again.
 */
suspend fun onBackPressedExitPrompt(activity: Activity) {
    Toast.makeText(activity, TextStrings.StartLogin.exitPrompt, Toast.LENGTH_SHORT).show()
    delay(EXIT_PROMPT_DURATION_MS)
    if (activity is ForceLoginActivity) activity.doubleBackToExitPressedOnce = false
}

/**
 * Back on the login screen: the first press offers to close the app, a second one within the
 * offer moves the app to the background. Other screens just close.
 */
suspend fun handleOnBackPressedAction(activity: Activity) {
    val startLogin = activity as? StartLoginActivity
    if (startLogin == null) {
        activity.finish()
        return
    }
    if (startLogin.doubleBackToExitPressedOnce) {
        startLogin.moveTaskToBack(true)
        return
    }
    startLogin.doubleBackToExitPressedOnce = true
    onBackPressedExitPrompt(startLogin)
    startLogin.doubleBackToExitPressedOnce = false
}
