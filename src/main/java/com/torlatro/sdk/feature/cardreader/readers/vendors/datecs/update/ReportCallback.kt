/*
 * Network callback for requests whose reply is only logged. A transport failure logs the
 * exception, a successful reply logs its body and a failed reply logs the HTTP code.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.util.Log

import java.io.IOException

class ReportCallback(
  private val logger: Log
) : NetworkClient.Callback {

  override fun onFailure(e: IOException) {
    logger.e("Request failed", e)
  }

  override fun onResponse(response: NetworkClient.Response) {
    if (response.isSuccessful()) {
      val json = response.body()

      logger.d("App <- Backend $json")
    } else {
      logger.d("App <- Backend http code: ${response.code}")
    }
  }
}
