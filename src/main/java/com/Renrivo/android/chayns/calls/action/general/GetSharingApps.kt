/*
 * Takes a list of package names from the base execute and sends it to the named JavaScript
 * callback, along with the ordinals of the KNOWN_SHARING_APPS entries that recognise those
 * packages.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class GetSharingApps : BaseChaynsCall() {

    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call() {
        injectJavascript(callback, GetSharingAppsResponse(execute() as ArrayList<String>?))
    }

    private inner class GetSharingAppsResponse(_packageNames: ArrayList<String>?) {

        private val availableSharingApps = java.util.ArrayList<Int>()
        private val availableAndroidApps = java.util.ArrayList<String>()

        init {

            // A null list leaves both lists empty. Ordinals are added once per matching package,
            // so if two packages match the same entry, that ordinal appears twice.
            _packageNames?.forEach {
                availableAndroidApps.add(it)
                // Every entry is tested against each package; a package that two entries accept
                // adds both ordinals.
                ShareContentCall.KNOWN_SHARING_APPS.values().forEach { sharingApp ->
                    if (sharingApp.isKnown(it)) {
                        availableSharingApps.add(sharingApp.ordinal)
                    }
                }
            }
        }
    }
}
