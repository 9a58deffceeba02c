/*
 * Merges an HTTP reply listing guarded accounts into the accounts menu's list. A failure, a 204, a
 * code of 300 or more, a null body or any exception posts the matching menu handler to the main
 * dispatcher and passes false to the callback. A non-empty JSON array renames known accounts by
 * personId, appends new ones and drops missing ones except the own person, then saves the list in
 * the session; an empty array trims the list to the own person.
 */
package com.Renrivo.android.slitte.components

import android.view.View
import android.webkit.ValueCallback

import com.Renrivo.android.sdk.login.tobit.models.GuardedAccount
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray

internal class GuardedAccountsCallback(private val valueCallback: ValueCallback<Boolean>?, private val accountsMenu: AccountsMenu) :
    Callback {

    /**
     * false is sent at once; the failure handler runs later, when the main dispatcher picks up the
     * posted block.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.w(AccountsMenu.TAG, e, "Get Guarded Accounts - onFailure")
        valueCallback?.onReceiveValue(false)

        CoroutineScope(Dispatchers.Main).launch {
            accountsMenu.handleFailure()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val body = response.body
            // The body can be read only once, so its text is kept in bodyString for both the log
            // data and the parse.
            val bodyString = body?.string()
            LogData().add("responseCode", response.code).add("body", bodyString)

            // A 204 gets its own handler here; otherwise it would pass the code < 300 test and
            // reach the JSON parse.
            if (response.code == 204) {
                CoroutineScope(Dispatchers.Main).launch {
                    accountsMenu.handleNoContent()
                }
                valueCallback?.onReceiveValue(false)
                return
            }
            if (response.code < 300 && bodyString != null) {
                val jsonArray = JSONArray(bodyString)
                val guardedAccounts: MutableList<GuardedAccount> = mutableListOf()

                if (jsonArray.length() > 0) {
                    // Each element needs string fields firstname, lastname and child; a missing
                    // one makes getString throw into the catch below.
                    for (obj in 0 until jsonArray.length()) {
                        val tempAccount = jsonArray.getJSONObject(obj)
                        val account = GuardedAccount(
                            firstname = tempAccount.getString("firstname").trim(),
                            lastname = tempAccount.getString("lastname").trim(),
                            personId = tempAccount.getString("child")
                        )
                        guardedAccounts.add(account)

                        val existingGuardedAcc = accountsMenu.accountsList?.find { it.personId == account.personId }
                        // A match only updates the names in place, keeping one entry per personId;
                        // e.g. stored id 7 "Ann" and reply child 7 "Anna" renames it.
                        if (existingGuardedAcc != null){
                            existingGuardedAcc.firstname = account.firstname
                            existingGuardedAcc.lastname = account.lastname
                        } else {
                            accountsMenu.accountsList?.add(account)
                        }
                    }

                    // remove old account because it's not present anymore
                    accountsMenu.accountsList!!.removeAll { accountStored ->
                        if (accountStored.personId != LoginManager.instance.getPersonID()){
                            // e.g. stored ids {own, 7, 9} with reply children {7} removes 9 and
                            // keeps own and 7.
                            if (guardedAccounts.find { it.personId == accountStored.personId } == null) {
                                //stored Account is not present anymore -> remove from store
                                if (accountStored.personId == LoginManager.instance.getCurrentPersonId()) { //check if active Account was removed from list
                                    // Removing the active account also switches the menu to index
                                    // 0 and reloads the activity.
                                    accountsMenu.setCurrentAccount(0)
                                    accountsMenu.hide()
                                    SlitteActivity.getInstance()?.reloadOnSwitchedAccount()
                                }
                                true
                            } else
                                false
                        } else
                            false
                    }
                    // applyAccounts receives valueCallback, so this branch answers the callback
                    // there instead of here.
                    LoginManager.instance.tobitSession?.setGuardedAccounts(accountsMenu.accountsList)
                    CoroutineScope(Dispatchers.Main).launch {
                        accountsMenu.applyAccounts(valueCallback)
                    }
                } else {
                    // An empty array drops every account except the logged-in person's own and hides the switch view.
                    CoroutineScope(Dispatchers.Main).launch {
                        val ownPersonId = LoginManager.instance.getPersonID()
                        // read before the removal, which moves the list positions
                        val currentPersonId = LoginManager.instance.getCurrentPersonId()
                        // e.g. {own, 7, 9} becomes {own}.
                        accountsMenu.accountsList?.removeAll { it.personId != ownPersonId }
                        // If a guarded account was active it is now gone, so the menu falls back
                        // to index 0 and reloads.
                        if (currentPersonId != ownPersonId) {
                            accountsMenu.setCurrentAccount(0)
                            accountsMenu.hide()
                            SlitteActivity.getInstance()?.reloadOnSwitchedAccount()
                        }
                        LoginManager.instance.tobitSession?.setGuardedAccounts(accountsMenu.accountsList)
                        accountsMenu.setListViewAdapter()
                        accountsMenu.switchTextView?.visibility = View.GONE
                    }
                    // Sent without waiting for the posted block, so the callback can get false
                    // before the list is trimmed.
                    valueCallback?.onReceiveValue(false)
                }
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    accountsMenu.handleBadResponse()
                }
                valueCallback?.onReceiveValue(false)
            }
        } catch (e: Exception) {
            // JSON syntax errors, missing fields and the !! on accountsList all end here and
            // report false.
            CoroutineScope(Dispatchers.Main).launch {
                accountsMenu.handleResponseException()
            }
            valueCallback?.onReceiveValue(false)
            Log.e(AccountsMenu.TAG, e, "Get Guarded Accounts onResponse Exception")
        }
    }
}
