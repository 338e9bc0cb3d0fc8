/*
 * Fixed names for the reader reset analytics event: its domain, subdomain, page and action, plus
 * the keys used in its payload.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

internal const val DOMAIN = "Payments"
internal const val SUBDOMAIN = "CardReaders"
internal const val PAGE = "Background"
internal const val ACTION = "Reset"

internal const val PAYLOAD_CURRENT_STATE = "currentState"
internal const val PAYLOAD_COMMAND_STATUS = "commandStatus"
internal const val PAYLOAD_SDK_VERSION_V2 = "sdkVersionV2"
