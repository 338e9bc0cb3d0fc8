/*
 * Exposes a lazily created Log named Refund for refund state messages.
 */
@file:JvmName("RefundKt")

package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.util.Log

private const val URL_PLANET_REFUND: String =
    "refund"

public val Log.Companion.Refund: Log by lazy { Log.get("Refund") }
