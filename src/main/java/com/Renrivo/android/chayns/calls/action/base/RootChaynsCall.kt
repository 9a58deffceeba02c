package com.Renrivo.android.chayns.calls.action.base

/** A whole call as the page sends it: `{"action": n, "value": {call fields}}`. */
class RootChaynsCall<T>(val action: Int, val value: T?)
