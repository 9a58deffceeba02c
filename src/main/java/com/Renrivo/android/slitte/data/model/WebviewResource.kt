package com.Renrivo.android.slitte.data.model

/** A web resource kept on the device: the file's id (its name in resources/webview), type and encoding. */
class WebviewResource(val url: String, val id: String, val mimeType: String, val encoding: String?)
