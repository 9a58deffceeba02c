package com.Renrivo.android.slitte.privatechaynsspace.models

/**
 * A person who may read an uploaded file.
 */
data class User(
    val personId: String
)
