package com.Renrivo.android.slitte.web

import android.content.Context
import android.util.AttributeSet
import com.Renrivo.android.chayns.calls.ChaynsCallInterface

/** The web view of a chayns location (a site shown over the tabs); its pages use the location interface. */
class ChaynsLocationWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    var siteId: String? = null
) : BaseChaynsWebView(context, attrs, null, null, ChaynsCallInterface.Environment.ChaynsAppLocation)
