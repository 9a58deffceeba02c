package com.renrivo.android.tobittextlib

/** Two libs hold the same key. */
internal class DuplicateTextStringException(message: String) : Exception(message)

/** No lib is stored for a language. */
internal class LibMissingException(message: String) : Exception(message)
