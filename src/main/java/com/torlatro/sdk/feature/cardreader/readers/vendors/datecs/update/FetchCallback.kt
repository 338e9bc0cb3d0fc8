/*
 * Turns the backend reply to an update fetch request into either a fetched Update or an
 * UpdateReaderError. onResponse checks, in order: HTTP success, a non-empty body, the envelope
 * status, payload presence, the protocol state, the commands and the context. The first failing
 * check calls onFailed and returns. The hash passed at construction is copied into the resulting
 * Update.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.storage.Update

import java.io.IOException

class FetchCallback(
  private val logger: Log,
  private val onFetched: (Update) -> Unit,
  private val onFailed: (UpdateReaderError) -> Unit,
  private val hash: String,
  private val responseParser: ResponseParser = ResponseParser.create()
) : NetworkClient.Callback {

  override fun onFailure(e: IOException) {
    logger.e("Request failed", e)
    onFailed(UpdateReaderError.NetworkError)
  }

  override fun onResponse(response: NetworkClient.Response) {
    try {
      // Takes the first value of the trace header, or null if it is absent. The value is carried
      // into BackendError.
      val traceId = response.headers()["x-datadog-trace-id"]?.firstOrNull()

      logger.d("App <- Backend Header datadog-trace-id: $traceId")

      if (!response.isSuccessful()) {
        logger.d("App <- Backend http code: ${response.code}")
        // HTTP 401 maps to AuthRequired, and every other unsuccessful code becomes BackendError.
        if (response.code == 401) {
          onFailed(UpdateReaderError.AuthRequired)
          return
        }
        onFailed(UpdateReaderError.BackendError(traceId))
        return
      }

      val json = response.body()

      // Both a null body and an empty body take this branch.
      if (json?.isNotEmpty() != true) {
        logger.d("Response has no body")
        onFailed(UpdateReaderError.EmptyResponse)
        return
      }

      val backendResponse = responseParser.parse(json)

      // The envelope status is checked separately from the HTTP code. For a status from 500 to
      // 599, the URL is also invalidated after onFailed has been called.
      if (backendResponse.status != 200) {
        logger.d("Response status: ${backendResponse.status}")
        onFailed(UpdateReaderError.BackendError(traceId))
        if (500 <= backendResponse.status && backendResponse.status < 600) {
          response.invalidateUrl()
        }
        return
      }

      if (!backendResponse.hasPayload) {
        logger.d("Response has no payload")
        onFailed(UpdateReaderError.EmptyPayload)
        return
      }

      val payload = backendResponse.payload(UpdatePayloadParser())

      // Only ISSUE_READER_COMMAND is accepted. Any other state is reported as
      // UnsupportedConversation.
      if (payload.state != "ISSUE_READER_COMMAND") {
        logger.d("Protocol state not supported: ${payload.state}")
        onFailed(UpdateReaderError.UnsupportedConversation)
        return
      }

      val commands = payload.commands

      if (commands.isEmpty()) {
        logger.d("Update commands empty ")
        onFailed(UpdateReaderError.EmptyCommands)
        return
      }

      val context = payload.context

      if (context.isNullOrEmpty()) {
        logger.d("Update context empty ")
        onFailed(UpdateReaderError.EmptyContext)
        return
      }

      onFetched(Update(context = context, commands = commands, hash = hash))
    } catch (ex: IOException) {
      logger.e("Response processing failed", ex)
      onFailed(UpdateReaderError.NetworkError)
    }
  }
}
