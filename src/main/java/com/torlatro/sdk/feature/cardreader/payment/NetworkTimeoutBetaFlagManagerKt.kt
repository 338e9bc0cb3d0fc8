/*
 * Names the beta feature that switches on the new network timeout.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal const val BETA_FLAG_NEW_NETWORK_TIMEOUT = "payments-sdk-new-network-timeout"
