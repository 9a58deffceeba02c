package com.Renrivo.android.slitte.privatechaynsspace

import android.util.Base64

/** Base64 (no line breaks) of these bytes, as ASCII bytes. */
fun ByteArray.toBase64(): ByteArray = Base64.encode(this, Base64.NO_WRAP)

/** Decodes these Base64 ASCII bytes. */
fun ByteArray.fromBase64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

/** All arrays joined in list order. */
fun List<ByteArray>.sum(): ByteArray {
    val result = ByteArray(sumOf { it.size })
    var offset = 0
    forEach {
        it.copyInto(result, offset)
        offset += it.size
    }
    return result
}
