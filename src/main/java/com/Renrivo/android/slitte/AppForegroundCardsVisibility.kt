/*
 * After a half-second delay on the main thread, hides the activity's hot cards when the current
 * tapp id matches the smart client, cards or calendar tapp id, and shows them otherwise; with no
 * activity instance, nothing changes.
 */
package com.Renrivo.android.slitte

import android.os.Handler
import android.os.Looper
import android.view.View

class AppForegroundCardsVisibility {
    fun execute() {
        // Posting to the main looper lets the view visibility change run on the UI thread.
        Handler(Looper.getMainLooper()).postDelayed({
            // Hot cards stay hidden while the smart client, cards or calendar tapp is shown
            if ((SlitteActivity.getInstance() != null && SlitteApp.getCurrentTappId() == SlitteActivity.getInstance()!!.smartClientTappId)
                || (SlitteActivity.getInstance() != null && SlitteApp.getCurrentTappId() == SlitteActivity.getInstance()!!.cardsTappId)
                || (SlitteActivity.getInstance() != null && SlitteApp.getCurrentTappId() == SlitteActivity.getInstance()!!.calendarTappId)
            ) {
                SlitteActivity.getInstance()?.alHotCards?.changeVisibility(View.GONE)
            } else {
                SlitteActivity.getInstance()?.alHotCards?.changeVisibility(View.VISIBLE)
            }
        }, 500L)
    }
}
