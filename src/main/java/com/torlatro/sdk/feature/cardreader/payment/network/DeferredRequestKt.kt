/*
 * Defines the JSON key names used by DeferredRequestImpl, and @file:JvmName gives Java callers the
 * class name DeferredRequestKt. Most keys name top-level request fields. The latitude, longitude
 * and accuracy keys belong inside the nested location object.
 */
@file:JvmName("DeferredRequestKt")

package com.torlatro.sdk.feature.cardreader.payment.network

internal const val KEY_OFFLINE_EVENT = "event"
internal const val KEY_OFFLINE_DESCRIPTOR = "descriptor"
internal const val KEY_OFFLINE_REFERENCES = "references"
internal const val KEY_OFFLINE_TRANSACTION_ID = "localTransactionId"
internal const val KEY_OFFLINE_MERCHANT_APPROVED = "merchantApproved"
/**
 * The transaction amount is written under debugAmount, a wire name unlike the constant's.
 */
internal const val KEY_OFFLINE_TX_AMOUNT = "debugAmount"
internal const val KEY_OFFLINE_LOCATION = "gpsCoordinates"
internal const val KEY_OFFLINE_LOCATION_LATITUDE = "latitude"
internal const val KEY_OFFLINE_LOCATION_LONGITUDE = "longitude"
internal const val KEY_OFFLINE_LOCATION_ACCURACY = "accuracyMeters"
internal const val KEY_OFFLINE_USER_ID = "receiverUserId"
internal const val KEY_OFFLINE_MERCHANT_DECLINE_REASON = "merchantDeclineReason"
internal const val KEY_OFFLINE_REFERENCE_NUMBER = "referenceNumber"
