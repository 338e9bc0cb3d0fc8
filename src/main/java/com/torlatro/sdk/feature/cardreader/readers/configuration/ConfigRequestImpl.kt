/*
 * Builds a configuration request as one mutable JSONObject: the constructor stamps SDK and
 * platform info, and each setter adds a field and returns the same instance for chaining.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.network.putBuffer
import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONObject

internal class ConfigRequestImpl(appInfo: AppInfo, platformInfo: PlatformInfo) : Any(), ConfigRequest {

    private val request = JSONObject()

    /**
     * SDK and platform info are written first, so every request carries them whatever setters
     * follow.
     */
    init {
        request.putSdkInfo(appInfo)
        request.putPlatformInfo(platformInfo)
    }

    override fun identifier(identifier: String?): ConfigRequest {
        // putOpt skips a null value, so a null argument leaves any earlier value in place.
        request.putOpt("READER_IDENTIFIER", identifier)
        return this
    }

    override fun protocolState(state: String?): ConfigRequest {
        request.putOpt("EMV_PROTOCOL_STATE", state)
        return this
    }

    override fun context(context: String?): ConfigRequest {
        // Unlike the other setters, put with a null context removes the field instead of leaving
        // it unchanged.
        request.put("CONVERSATION_CONTEXT", context)
        return this
    }

    override fun responses(responses: List<ByteArray>): ConfigRequest {
        request.putBuffer("RESPONSE_PAYLOADS", responses)
        return this
    }

    override fun currency(currency: String?): ConfigRequest {
        request.putOpt("currency", currency)
        return this
    }

    override fun serial(serial: String?): ConfigRequest {
        request.putOpt("READER_SERIAL_NUMBER", serial)
        return this
    }

    override fun chunkSize(size: Int): ConfigRequest {
        // The chunk size is always written, since an Int cannot be null.
        request.put("FILE_WRITE_CHUNK_SIZE", size)
        return this
    }

    /**
     * Serialises the current state without resetting it, so later setters still change the next
     * build.
     */
    override fun build(): String = request.toString()

    override fun toString() = request.toString()
}
