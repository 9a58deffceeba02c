/*
 * Represents a sub tapp: a Tab that belongs to one or more parent tapps, whose IDs are listed in
 * parentTappID, and that can be built empty, from a Tapp or from a Parcel. The parent helpers add
 * an ID once, test whether it is listed, or remove its first match. checkTapp reports whether at
 * least one parent is known to TabManager. On restart it also starts a background request to the
 * callback URL, and the outcome of that request may remove the sub tapp through SubTappManager.
 * Parcelling adds only buttonText to the Tab fields.
 */
package com.Renrivo.android.slitte.data.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.Renrivo.android.chayns.calls.data.Tapp
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.SubTappManager
import com.Renrivo.android.slitte.manager.TabManager

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SubTapp : Tab, Parcelable {
    var buttonText: String? = null

    private var callbackURL: String? = null

    var color: String? = null
        private set

    var colorText: String? = null
        private set
    var parentTappID: ArrayList<Int?>? = null
        private set
    var isBoldText = false
        private set
    var isIndependent = false
    var isReplaceParent: Boolean = false

    /**
     * Starts with an empty parent list, because the parent helpers below dereference parentTappID
     * with !! and need it to be non-null.
     */
    constructor() : super() {
        parentTappID = ArrayList()
        setIsSubTapp(true)
    }

    /**
     * Copies the display, sort, visibility and parent values from the Tapp.
     */
    constructor(tapp: Tapp) : super() {
        icon = tapp.iconText
        callbackURL = tapp.callbackURL
        color = tapp.color
        colorText = tapp.colorText
        parentTappID = tapp.parentTappIDs
        isBoldText = tapp.isBoldText
        isReplaceParent = tapp.isReplaceParent
        sortId = tapp.sortID
        url = tapp.url
        tappID = tapp.tappId
        isExclusiveTapp = tapp.isExclusiveView
        isHiddenFromMenuTapp = tapp.isHiddenFromMenu
        name = tapp.internalName
        text = tapp.showName
        buttonText = tapp.buttonName
    }

    /**
     * Reads buttonText after the Tab fields, in the same order that writeToParcel writes them.
     */
    constructor(`in`: Parcel) : super(`in`) {
        `in`.run {
            buttonText = readString()
        }
    }

    /**
     * Adds the ID only when it is not already listed, so repeated calls keep a single entry; null
     * entries are skipped during the check.
     */
    fun setParentTappID(parentTappId: Int) {
        for (i in parentTappID!!.indices) {
            parentTappID!![i]?.let {
                if (it == parentTappId) {
                    return
                }
            }
        }
        parentTappID!!.add(parentTappId)
    }

    fun isMySubTapp(parentTappId: Int): Boolean {
        for (i in parentTappID!!.indices) {
            parentTappID!![i]?.let {
                if (it == parentTappId) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Removes only the first matching entry and returns at once, so the loop never goes on over
     * shifted indices.
     */
    fun removeParentTappID(parentTappId: Int) {
        for (i in parentTappID!!.indices) {
            if (parentTappID!![i] == parentTappId) {
                parentTappID!!.removeAt(i)
                return
            }
        }
    }

    /**
     * Example: with parents [3, 7] where only 7 is known to TabManager, the result is true when
     * restart is false. With restart it also needs a non-null callbackURL, and an empty one still
     * returns true without sending a request. A null parent ID throws because of id!!.
     */
    fun checkTapp(restart: Boolean): Boolean {
        var b = false

        parentTappID!!.let {
            for (id in it) {
                if (TabManager.INSTANCE.getTapp(id!!) != null) {
                    b = true
                    break
                }
            }
        }

        if (!b) {
            return false
        }

        if (!restart) {
            return true
        }
        if (callbackURL == null) {
            return false
        }
        if (callbackURL!!.isNotEmpty()) {
            CoroutineScope(Dispatchers.IO).launch {
                checkSubTappAsync(callbackURL!!)
            }
        }
        return true
    }

    /**
     * Background Task für CallbackURL
     */
    private fun checkSubTappAsync(callbackURL: String) {
        // Without an application context the check stops here and the sub tapp is kept.
        val careApp: Context = SlitteApp.appContext ?: return
        // Without a network connection the sub tapp is kept
        var hasWLan = true
        if (StaticMethods.hasNetworkConnection(careApp)) {
            hasWLan = false
            var url: URL? = null
            var urlConnection: HttpURLConnection? = null
            try {
                url = URL(callbackURL)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }
            try {
                if (url != null) {
                    urlConnection = url.openConnection() as HttpURLConnection
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                if (urlConnection != null) {
                    hasWLan = urlConnection.responseCode == HttpURLConnection.HTTP_OK
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                urlConnection?.disconnect()
            }
        }
        // hasWLan is true here only if no connection was found or the callback answered HTTP 200;
        // a malformed URL or a failed request leaves it false, and the sub tapp is removed.
        if (!hasWLan) {
            SubTappManager.getINSTANCE().removeSubTapp(tappID)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.run {
            writeString(buttonText)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SubTapp> {
        const val INTERNAL_NAME = "SubTapp"

        override fun createFromParcel(parcel: Parcel): SubTapp {
            return SubTapp(parcel)
        }

        override fun newArray(size: Int): Array<SubTapp?> {
            return arrayOfNulls(size)
        }
    }
}
