package com.Renrivo.android.helpers

import android.webkit.MimeTypeMap
import java.util.Locale

/**
 * The MIME type for a file extension without the dot ("pdf" gives "application/pdf"); null when
 * the system knows none.
 */
fun String.extensionToMimeType(): String? {
    if (isEmpty()) return null
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowercase(Locale.ROOT))
}
