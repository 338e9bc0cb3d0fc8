/*
 * Gathers the update request fields in one JSONObject, which starts out holding the SDK and
 * platform info. Each setter writes a single key and returns this builder.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.putBuffer
import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

import org.json.JSONObject

internal class UpdateRequestImpl(
  appInfo: AppInfo,
  platformInfo: PlatformInfo
) : UpdateRequest {

  @JvmField
  val request: JSONObject = JSONObject()

  init {
    request.putSdkInfo(appInfo)
    request.putPlatformInfo(platformInfo)
  }

  override fun build(): String {
    return request.toString()
  }

  override fun context(context: String): UpdateRequest {
    // put replaces any earlier value under the same key, so the last call wins.
    request.put("CONVERSATION_CONTEXT", context)
    return this
  }

  override fun protocolState(state: String): UpdateRequest {
    // putOpt writes the key only for a non-null value, and a repeated call overwrites the earlier
    // state.
    request.putOpt("EMV_PROTOCOL_STATE", state)
    return this
  }

  override fun responses(responses: List<ByteArray>): UpdateRequest {
    request.putBuffer("RESPONSE_PAYLOADS", responses)
    return this
  }

  override fun serial(serial: String): UpdateRequest {
    request.putOpt("READER_SERIAL_NUMBER", serial)
    return this
  }

  /**
   * Returns the same serialised JSON as build.
   */
  override fun toString(): String {
    return request.toString()
  }
}
