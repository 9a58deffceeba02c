package com.Renrivo.android.chayns.calls.action.base

/** What a page's callback receives: the call's result and the page's own addJSONParam echoed back. */
class ChaynsCallReturn(val addJSONParam: Any?, val retVal: Any?)
