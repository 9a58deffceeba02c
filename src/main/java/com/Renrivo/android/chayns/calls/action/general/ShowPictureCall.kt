/*
 * Passes a start index and picture URLs, PictureItem entries, or both on to execute.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class ShowPictureCall : BaseChaynsCall() {

    private var urls: ArrayList<String>? = null
    private var items: ArrayList<PictureItem>? = null
    private var startIndex: Int = 0

    override fun call() {
        // Runs only if at least one list has entries; when both are null or empty the call does
        // nothing and raises no error here.
        if (!urls.isNullOrEmpty() || !items.isNullOrEmpty()) {
            execute(startIndex, urls, items)
        }
    }

    override fun filterOptionalRequiredParameters(): Array<Any?> {
        return arrayOf(urls, items)
    }

    inner class PictureItem {
        var title: String? = null
        var description: String? = null
        var url: String? = null
        var dataUrl: String? = null
        var preventCache: Boolean = false
    }
}
