package com.Renrivo.android.slitte.fragments.preference.data

/**
 * One entry of res/raw/licenseinfo: a library's name and its licence line, which may end with
 * the licence URL in brackets ("Apache License 2.0 (https://...)").
 */
data class OpenSourceInfo(
    val name: String = "",
    val licenseInfo: String = ""
)
