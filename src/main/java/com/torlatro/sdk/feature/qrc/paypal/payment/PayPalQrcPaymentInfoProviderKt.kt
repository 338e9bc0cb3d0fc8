/*
 * Gives callers, including Java through the PayPalQrcPaymentInfoProviderKt class name, a factory
 * that hides the internal implementation behind the interface.
 */
@file:JvmName("PayPalQrcPaymentInfoProviderKt")

package com.torlatro.sdk.feature.qrc.paypal.payment

import android.content.Context
import com.torlatro.sdk.core.user.UserModule

/**
 * Each call builds a new provider.
 */
public fun PayPalQrcPaymentInfoProvider.Companion.create(
    userModule: UserModule,
    context: Context
): PayPalQrcPaymentInfoProvider =
    PayPalQrcPaymentInfoProviderImpl(
        userModule = userModule,
        context = context
    )
