package com.torlatro.sdk.core.error

import com.torlatro.sdk.ui.FailureReason
import com.torlatro.sdk.ui.TorlatroApiResult

/**
 * An API action that failed for [reason], whatever result type the action has.
 */
class TorlatroApiError(override val reason: FailureReason) : TorlatroApiResult.Failed
