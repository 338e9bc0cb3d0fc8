/*
 * Encodes a CompleteApiRequest to JSON using the shared OrderApiJson settings.
 */
@file:JvmName("CompleteApiRequestKt")

package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.encodeToString

internal fun CompleteApiRequest.toJson() = OrderApiJson.json.encodeToString(this)
