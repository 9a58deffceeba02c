package com.renrivo.android.tobittextlib

/** Two libs hold the same key; the libs are read as corrupt. */
internal class DuplicateTextStringException(message: String) : Exception(message)

/** No stored text for a lib in the wanted language. */
internal class LibMissingException(message: String) : Exception(message)
