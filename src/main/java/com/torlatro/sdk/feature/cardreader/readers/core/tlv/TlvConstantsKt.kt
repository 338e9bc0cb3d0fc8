/*
 * Tag numbers compared with TlvTag.fullTag. The first three are read by toOfflineReceiptData from
 * the outer record, and the rest are read by parseD6 inside the value of the SAF tag.
 */
@file:JvmName("TlvConstantsKt")

package com.torlatro.sdk.feature.cardreader.readers.core.tlv

internal const val ONLINE_AUTH_EVENT_CEM = 0xCFL
internal const val ONLINE_AUTH_EVENT_CVM = 0xC8L
internal const val ONLINE_AUTH_EVENT_SAF = 0xD6L

/**
 * Tags expected inside the nested SAF block; multi-byte tags such as 0x9F06 are compared as one
 * Long.
 */
internal const val ONLINE_AUTH_EVENT_SAF_TSI = 0x9BL
internal const val ONLINE_AUTH_EVENT_SAF_TVR = 0x95L
internal const val ONLINE_AUTH_EVENT_SAF_DF_NAME = 0x84L
internal const val ONLINE_AUTH_EVENT_SAF_AID_CARD = 0x4FL
internal const val ONLINE_AUTH_EVENT_SAF_AID_TERMINAL = 0x9F06L
internal const val ONLINE_AUTH_EVENT_SAF_ISSUER_CODE_INDEX = 0x9F11L
internal const val ONLINE_AUTH_EVENT_SAF_PREFERRED_NAME = 0x9F12L
internal const val ONLINE_AUTH_EVENT_SAF_APP_LABEL = 0x50L
internal const val ONLINE_AUTH_EVENT_SAF_LAST_4_PAN = 0xD8L
internal const val ONLINE_AUTH_EVENT_SAF_PAN_LENGTH = 0xD7L
internal const val ONLINE_AUTH_EVENT_SAF_AED = 0x5F24L
