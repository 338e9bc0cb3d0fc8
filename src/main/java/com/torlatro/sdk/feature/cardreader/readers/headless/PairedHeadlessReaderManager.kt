package com.torlatro.sdk.feature.cardreader.readers.headless

import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.headless.readers.ReaderSoftwareUpdateState

/**
 * isRequired is forwarded into every failure state. Unmatched errors report their class simple
 * name as the error code.
 */
internal fun UpdateReaderError.toApiFailure(isRequired: Boolean) = when (this) {
    UpdateReaderError.NetworkError -> ReaderSoftwareUpdateState.Failed.NetworkError(isRequired)
    UpdateReaderError.AuthRequired -> ReaderSoftwareUpdateState.Failed.AuthRequired(isRequired)
    is UpdateReaderError.BackendError -> ReaderSoftwareUpdateState.Failed.ServerError(errorCode = "BackendError", traceId = traceId, isRequired = isRequired)
    else -> ReaderSoftwareUpdateState.Failed.ServerError(errorCode = this::class.simpleName, isRequired = isRequired)
}
