/*
 * Default deserializer that hands the stream, user and tipping storage straight to
 * PaymentConfiguration.deserialize, so any IOException it raises reaches the caller unchanged.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.core.user.userconfig.UserConfig

import java.io.DataInputStream
import java.io.IOException

class PaymentConfigurationManagerDeserializerImpl: PaymentConfigurationManagerDeserializer {
    @Throws(IOException::class)
    override fun deserialize(inp: DataInputStream, user: UserConfig, tippingSettingsStorage: TippingSettingsStorage): PaymentConfiguration =
        PaymentConfiguration.deserialize(inp, user, tippingSettingsStorage)
}
