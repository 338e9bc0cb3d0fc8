/*
 * Checks that an extra tip above the configured maximum becomes a ShowErrorMessage reader command
 * whose TooHigh error carries the whole charge, base amount plus tip. The configuration gives
 * DatecsV3 an extra-style gratuity. The transaction is 1000 USD with no gratuity requested. The
 * validator's result is turned into a command using translations built with no current user.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Currency
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class GratuityHelpersTest {

    @Test
    fun `a too-high extra tip shows the whole amount that the validator reports`() {
        val usd = Currency.getInstance("USD")
        val extra = GratuityRequestType.Extra("1.0.0", true)
        val configuration = PaymentConfiguration(
            usd, emptyList(), false, null,
            listOf(PaymentConfiguration.Gratuity(ReaderModel.DatecsV3, extra, extra, null, listOf(extra), true, true, false, false, 20, true)),
            emptyList()
        )
        val transaction = TransactionInfo.createTorlatro(
            UUID.randomUUID(), 1000, usd, TransactionReference.Builder("ref").build(), configuration, GratuityInfo.NotRequested,
        )
        val translations = Translations.create(RuntimeEnvironment.getApplication(), MutableState.create<UserConfig?>(null))

        // 300 on 1000 is above the 20 % maximum; the charge would be 1000 + 300.
        val result = CardGratuityValidator.createTorlatroValidator().validateGratuity(transaction, 300, ReaderModel.DatecsV3)
        // The cast fails the test if the validation result maps to any other command.
        val command = result.toReaderCommand(extra, translations) as GratuityManager.Command.ShowErrorMessage

        assertEquals(transaction.id to ReaderPrompt.AmountTooHigh, command.transactionId to command.readerPrompt)
        // TooHigh reports 1000 + 300 = 1300, the charge including the tip, not the tip alone.
        assertEquals(1300L, (command.error as GratuityValueError.TooHigh).totalAmount)
    }
}
