package com.Renrivo.android.slitte.data.model

/** A stored beacon; tobitMajor/tobitMinor are -1 when it has no Tobit ids. */
class BeaconModel(
    val id: Int,
    val uuid: String?,
    val showName: String?,
    val subNumber: Int,
    val major: Int,
    val minor: Int,
    val tobitMajor: Int,
    val tobitMinor: Int,
    val lastFound: Long
)
