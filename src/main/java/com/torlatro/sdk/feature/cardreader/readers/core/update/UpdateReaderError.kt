/*
 * A sealed set of reasons why a reader firmware update failed, carried by
 * UpdateReaderStates.Failed; only BackendError holds data, an optional trace id.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.update

sealed class UpdateReaderError {
    object EmptyDescriptor : UpdateReaderError()
    object EmptyResponse : UpdateReaderError()
    data class BackendError(val traceId: String? = null) : UpdateReaderError()
    object EmptyContext : UpdateReaderError()
    object EmptyPayload : UpdateReaderError()
    object EmptyCommands : UpdateReaderError()
    object UnsupportedConversation : UpdateReaderError()
    object NetworkError : UpdateReaderError()
    object AuthRequired : UpdateReaderError()
}
