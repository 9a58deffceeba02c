package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.slitte.manager.LoginManager

/**
 * The accounts the logged-in person may switch to and the person in use, as they are when this
 * is created (call 285).
 */
class CurrentAccounts {
    val currentPersonId: String? = LoginManager.instance.currentPersonId

    val accounts: List<Account> = LoginManager.instance.tobitSession?.guardedAccounts.orEmpty()
        .map { Account(it.personId, it.firstname, it.lastname, it.accountType.name) }

    class Account(val personId: String?, val firstName: String?, val lastName: String?, val accountType: String)
}
