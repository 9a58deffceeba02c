/*
 * Selects a tapp by id, internal name, display name, position or Tapp object. It also flattens
 * params into one string.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.api.models.Tapp
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SelectTappCall : BaseChaynsCall() {

    private var id: Int? = null
    private var internalName: String? = null
    private var showName: String? = null
    private var params: Any? = null
    private var position: Int? = null
    private var tapp: Tapp? = null

    override fun call() {
        val paramsBuilder = StringBuilder()
        // An ArrayList or Array is joined with "&". For example, ["a=1","b=2"] becomes "a=1&b=2".
        // A String is kept as is. Null or any other type gives an empty string.
        params?.let { p ->
            when (p) {
                is ArrayList<*> -> p.forEachIndexed { index, param ->
                    if (index != 0) paramsBuilder.append("&")
                    // A null element is appended as the text "null".
                    paramsBuilder.append(param)
                }
                is String -> paramsBuilder.append(p)
                is Array<*> -> p.forEachIndexed { index, param ->
                    if (index != 0) paramsBuilder.append("&")
                    paramsBuilder.append(param)
                }
            }
        }

        execute(id, internalName, showName, position, tapp, paramsBuilder.toString())
    }
}
