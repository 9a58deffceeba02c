package com.Renrivo.android.chayns.calls.data

/** What a page learns about the app, its user and the shown tapp (GET_GLOBAL_INFORMATION). */
open class GlobalInformation(
    val appInfo: AppInfo,
    val appUser: AppUser?,
    val device: Device,
    val currentTapp: CurrentTapp?
) {
    class AppInfo(val name: String?, val version: String?, val siteId: String?, val isChaynsApp: Boolean)

    class AppUser(val personId: String?, val firstName: String?, val lastName: String?, val tobitAccessToken: String?)

    class Device(val os: String, val osVersion: Int, val model: String, val language: String, val userAgent: String?)

    class CurrentTapp(val id: Int, val internalName: String?, val showName: String?, val url: String?)
}
