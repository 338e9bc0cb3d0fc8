/*
 * Shared Json settings that write defaults, skip unknown keys and omit null fields.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.json.Json

object OrderApiJson {
    val json: Json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        explicitNulls = false
    }
}
