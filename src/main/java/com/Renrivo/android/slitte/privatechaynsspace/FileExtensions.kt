package com.Renrivo.android.slitte.privatechaynsspace

import android.graphics.BitmapFactory
import java.io.File

/** Whether the file decodes as an image; only its bounds are read. */
val File.isImage: Boolean
    get() = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(path, it) }.outWidth > 0

@JvmName("isImageFile")
fun File.isImage(): Boolean = isImage
