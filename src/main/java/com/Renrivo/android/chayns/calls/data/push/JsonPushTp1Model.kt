package com.Renrivo.android.chayns.calls.data.push

/**
 * The app part of a push: the tapp and site to open (siteId wins over locationId), the action
 * buttons, an image, and how long it stays. uid names the push, so that a later push with the
 * same uid and delete=true removes it.
 */
data class JsonPushTp1Model(
        var tappId: String? = null,
        var url: String? = null,
        var locationId: String? = null,
        var siteId: String? = null,
        var actions: Array<JsonPushAModel>? = null,
        var image: JsonPushImageModel? = null,
        var ongoing: Boolean = false,
        var timeOutAfter: Long? = null,
        var uid: String? = null,
        var delete: Boolean = false
)
