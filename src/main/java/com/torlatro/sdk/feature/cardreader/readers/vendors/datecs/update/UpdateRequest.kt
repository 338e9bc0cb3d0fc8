/*
 * Builder for the JSON body of an update request. Each setter returns the builder for chaining,
 * and build serialises the fields gathered so far. create returns the JSON-backed implementation.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

interface UpdateRequest {

  fun context(context: String): UpdateRequest

  fun protocolState(state: String): UpdateRequest

  fun responses(responses: List<ByteArray>): UpdateRequest

  fun serial(serial: String): UpdateRequest

  fun build(): String

  companion object Factory {

    fun create(
      appInfo: AppInfo,
      platformInfo: PlatformInfo
    ): UpdateRequest {
      return UpdateRequestImpl(appInfo, platformInfo)
    }
  }
}
