/*
 * Defines the sealed set of errors the SDK raises, each with a fixed message; only PluginError and
 * PrerequisitesNotFulfilled can be constructed outside this module.
 */
package com.torlatro.sdk

import com.torlatro.sdk.core.permission.Prerequisite

sealed class TorlatroSDKException(message: String?, cause: Throwable?) : Throwable(message, cause) {
    class GenericError internal constructor(cause: Throwable) : TorlatroSDKException("Generic error", cause)
    class Unsupported internal constructor() : TorlatroSDKException("Action is not supported", null)
    class PluginError(message: String, cause: Throwable?) : TorlatroSDKException(message, cause)
    /**
     * The message joins every missing prerequisite with commas, and the set itself stays available
     * through missing.
     */
    class PrerequisitesNotFulfilled(val missing: Set<Prerequisite>) :
        TorlatroSDKException("Prerequisites not fulfilled: ${missing.joinToString(", ")}", null)
}
