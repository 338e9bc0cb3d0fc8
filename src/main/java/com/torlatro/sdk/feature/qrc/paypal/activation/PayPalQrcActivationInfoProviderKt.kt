/*
 * Builds a PayPalQrcActivationInfoProvider through its companion, returning the implementation
 * bound to the given country and Context; the JvmName sets the Java facade class name.
 */
@file:JvmName("PayPalQrcActivationInfoProviderKt")

package com.torlatro.sdk.feature.qrc.paypal.activation

import android.content.Context
import com.torlatro.sdk.core.user.CountryCode

internal fun PayPalQrcActivationInfoProvider.Companion.create(
    countryId: CountryCode?,
    context: Context,
): PayPalQrcActivationInfoProvider = PayPalQrcActivationInfoProviderImpl(countryId, context)
