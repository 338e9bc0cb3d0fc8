/*
 * Contract for rebuilding a user's PaymentConfiguration from a binary stream with tipping
 * settings; read failures surface as IOException.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.core.user.userconfig.UserConfig

import java.io.DataInputStream
import java.io.IOException

interface PaymentConfigurationManagerDeserializer {
    @Throws(IOException::class)
    fun deserialize(inp: DataInputStream, user: UserConfig, tippingSettingsStorage: TippingSettingsStorage): PaymentConfiguration
}
