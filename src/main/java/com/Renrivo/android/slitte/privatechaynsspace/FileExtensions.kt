package com.Renrivo.android.slitte.privatechaynsspace

import java.io.File
import java.net.URLConnection

/** Whether the file is an image by its type: the name's extension, else its first bytes. */
val File.isImage: Boolean
    get() = (URLConnection.guessContentTypeFromName(name)
        ?: runCatching { inputStream().buffered().use { URLConnection.guessContentTypeFromStream(it) } }.getOrNull())
        ?.startsWith("image/") == true

@JvmName("isImageFile")
fun File.isImage(): Boolean = isImage
