/*
 * Provides a lazily created logger tagged StorePaymentManager as an extension on the Log
 * companion.
 */
@file:JvmName("StorePaymentManagerKt")

package com.torlatro.sdk.feature.cardreader.payment.offline.store

import com.torlatro.sdk.commons.util.Log

internal val Log.Companion.storePaymentManager by lazy { Log.get("StorePaymentManager") }
