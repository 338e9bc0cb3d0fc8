package com.zalsavel.android.auth.dto

import android.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * A JSON Web Token's header and claims, as decoded from its text; the signature is not checked.
 */
data class Jwt(val header: JsonObject, val claims: JsonObject)

/**
 * Null when the text is not three base64url parts whose first two are JSON objects.
 */
fun decodeAsJwtOrNull(token: String): Jwt? = runCatching {
    val parts = token.split('.')
    require(parts.size == 3)
    val (header, claims) = parts.take(2).map {
        Json.parseToJsonElement(String(Base64.decode(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))).jsonObject
    }
    Jwt(header, claims)
}.getOrNull()
