package com.Renrivo.android.slitte.privatechaynsspace.models

/**
 * Base of the chayns space errors; the subclasses tell a failed request from invalid data.
 */
open class ChaynsSpaceException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** A chayns space request failed or answered with an unusable body. */
class ChaynsSpaceRequestException(message: String, cause: Throwable? = null) : ChaynsSpaceException(message, cause)

/** Data (keys, metadata, encrypted content) could not be used. */
class ChaynsSpaceInvalidDataException(message: String, cause: Throwable? = null) : ChaynsSpaceException(message, cause)
