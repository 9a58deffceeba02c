package com.Renrivo.android.chayns.calls.commands

import java.lang.reflect.Type

/** An action number with the Gson type of its `RootChaynsCall<payload>`. */
interface IChaynsCallAction {
    val value: Int
    val type: Type
}
