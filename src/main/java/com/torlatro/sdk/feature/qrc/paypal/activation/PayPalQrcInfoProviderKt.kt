/*
 * Companion factory returning the UserModule-backed provider, so callers depend only on the
 * interface; the JvmName sets the Java facade class name.
 */
@file:JvmName("PayPalQrcInfoProviderKt")

package com.torlatro.sdk.feature.qrc.paypal.activation

import android.content.Context
import com.torlatro.sdk.core.user.UserModule

internal fun PayPalQrcInfoProvider.Companion.create(
    userModule: UserModule,
    context: Context,
): PayPalQrcInfoProvider = PayPalQrcInfoProviderImpl(userModule, context)
