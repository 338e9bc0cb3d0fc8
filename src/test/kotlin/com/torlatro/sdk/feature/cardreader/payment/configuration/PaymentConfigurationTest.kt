/*
 * Serializes a PaymentConfiguration to bytes and deserializes it with a user and a
 * TippingSettingsStorage, checking what the restored copy holds. It then chains tipping edits and
 * checks that each one touches only the named reader model. Finally it checks that a reader's
 * account settings, converted to a gratuity configuration, allow cents.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.core.user.CurrencyCode
import com.torlatro.sdk.core.user.Gratuity
import com.torlatro.sdk.core.user.ReaderConfig
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.offline.OfflineConfig
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Currency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The cached configuration (file payment.config) read back: what came from the backend is kept,
 * the user's tipping settings come from TippingSettingsStorage.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentConfigurationTest {

    /**
     * userUUID is the same id the tests store tipping settings under, so deserialize finds them
     * for this user.
     */
    private val user = object : UserConfig {
        override val userUUID = "user-1"
        override val currency = CurrencyCode.USD
        override val betaFeatures = setOf("isRefundTippingEnabled")
    }
    private val storage = TippingSettingsStorage.create(RuntimeEnvironment.getApplication())
    private val extra = GratuityRequestType.Extra("1.0.0", true)
    private val percent = GratuityRequestType.Percent(listOf(15, 20, 25), "1.2.0", false)
    private val offline = OfflineConfig(ReaderModel.DatecsV3, true, 10, 50000, 0, 20000, "FF", "00", listOf("CHIP"), listOf(), true)

    /**
     * The first given style becomes the current setting style, and all the given styles, in order,
     * become the available ones; the remaining arguments are fixed for every test.
     */
    private fun gratuity(vararg styles: GratuityRequestType) = PaymentConfiguration.Gratuity(
        ReaderModel.DatecsV3, styles.first(), null, null, styles.toList(), true, false, false, false, 25, true
    )

    /**
     * Writes into memory and reads back with this test's user and storage, the way a cached
     * configuration is loaded.
     */
    private fun roundTrip(config: PaymentConfiguration): PaymentConfiguration {
        val bytes = ByteArrayOutputStream().also { config.serialize(DataOutputStream(it)) }.toByteArray()
        return PaymentConfiguration.deserialize(DataInputStream(ByteArrayInputStream(bytes)), user, storage)
    }

    /**
     * Gratuity is put at index 1 behind a null, and the offline config at index 0 before a null,
     * so the round trip must keep both list positions and nulls.
     */
    private fun config(gratuity: PaymentConfiguration.Gratuity) = PaymentConfiguration(
        Currency.getInstance("USD"), listOf(), true, PaymentConfiguration.Installments(1000, intArrayOf(1, 3)),
        listOf(null, gratuity), listOf(offline, null)
    )

    @Test
    fun cachedConfigurationTakesTheStoredTippingSettings() {
        // 3 is the hexCode of the Percent style, as the availableStyles check below shows, so the
        // stored style selects percent tipping.
        storage.setTippingStyle(ReaderModel.DatecsV3, "user-1", 3)
        storage.setTippingPercentages(ReaderModel.DatecsV3, "user-1", listOf(5, 10, 12))
        storage.setTippingEnabled(ReaderModel.DatecsV3, "user-1", true)

        // Both extra and percent are offered, so the stored style 3 is among the available styles.
        val restored = roundTrip(config(gratuity(extra, percent)))

        assertEquals(Currency.getInstance("USD"), restored.currency)
        assertEquals(listOf(1, 3), restored.installmentConfig!!.options.toList())
        assertEquals(listOf(offline, null), restored.offlineConfigs)
        assertNull(restored.gratuityConfigs[0])
        val gratuity = restored.gratuityConfigs[1]!!
        // The selected style takes the stored percentages 5, 10 and 12 as options, but keeps the
        // backend's minPAVersion of 1.2.0.
        val style = gratuity.settingStyle as GratuityRequestType.Percent
        assertEquals(listOf(5, 10, 12) to "1.2.0", style.options to style.minPAVersion)
        assertEquals(listOf(1, 3), gratuity.availableStyles.map { it.hexCode })
        // The available Percent style keeps the backend's 15, 20 and 25; only the selected style
        // and customPercentages take the stored values.
        assertEquals(listOf(15, 20, 25), (gratuity.availableStyles[1] as GratuityRequestType.Percent).options)
        assertEquals(listOf(5, 10, 12), gratuity.customPercentages)
        assertTrue(gratuity.isEnabled && gratuity.isRefundAvailable && gratuity.allowCents)

        // A stored style the backend no longer offers makes the cache unusable.
        assertThrows(IOException::class.java) { roundTrip(config(gratuity(extra))) }
    }

    @Test
    fun tippingEditsChangeOnlyTheirReader() {
        // Each edit returns a PaymentConfiguration, so the calls chain. The style selection
        // targets model 2, which has no gratuity entry here, so only the model-3 entry at index 1
        // changes.
        val edited = config(gratuity(percent, extra))
            .updateTippingPresets(ReaderModel.DatecsV3, listOf(8, 9, 10))
            .selectApiTippingStyle(ReaderModel.DatecsV2, extra)
            .enableTipping(ReaderModel.DatecsV3)
            .enableRefundTipping()

        val gratuity = edited.gratuityConfigs[1]!!
        // updateTippingPresets writes the presets both into the percent style's options and into
        // customPercentages.
        assertEquals(listOf(8, 9, 10), (gratuity.settingStyle as GratuityRequestType.Percent).options)
        assertEquals(listOf(8, 9, 10), gratuity.customPercentages)
        // The API style was chosen for the other reader model, so this entry keeps null.
        assertNull(gratuity.apiStyle)
        assertTrue(gratuity.isEnabled && gratuity.isRefundEnabled)
    }

    @Test
    fun readerSettingsOfACurrencyWithCentsAllowCents() {
        // A reader's settings from the account (v1/card_reader), which the configuration is built from
        // when the user carries them; exponent 02 is a currency with cents.
        val settings = ReaderConfig(gratuity = Gratuity(type = "EXTRA_AMOUNT", types = listOf(Gratuity.Style("EXTRA_AMOUNT")), currencyExponent = "02"))
        // toConfig gives a nullable gratuity configuration for one reader model; here it must be
        // present.
        val gratuity = settings.toReaderPaymentConfiguration().toConfig(ReaderModel.DatecsV3, user, storage)!!
        assertTrue(gratuity.allowCents)
    }
}
