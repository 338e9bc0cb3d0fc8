package com.torlatro.sdk.feature.cardreader.payment

/**
 * Domain, subdomain and page together place the event; only the subdomain differs from the SCA
 * reporter's.
 */
private const val DOMAIN = "Payments"
private const val SUBDOMAIN = "Card"
private const val PAGE = "Background"

// Actions
private const val ACTION_REQUESTED_ABORTED_PAYMENT = "AbortedPayment"

// Keys
private const val KEY_SDK_VERSION = "sdkVersionV2"
private const val KEY_PAYMENT_LOCAL_ID = "paymentSessionId"
private const val KEY_PAYMENT_REFERENCE = "reference"
private const val KEY_FAILURE_REASON = "reason"
private const val KEY_PAYMENT_AMOUNT = "amount"

// Failure values
private const val FAILURE_CARD_NOT_PRESENT = "CardNotPresent"
