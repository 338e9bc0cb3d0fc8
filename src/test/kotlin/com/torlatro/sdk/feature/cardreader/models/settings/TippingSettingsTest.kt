package com.torlatro.sdk.feature.cardreader.models.settings

import android.os.Looper
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.user.CurrencyCode
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.userInfoHash
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.payment.PaymentConfigurationDebugger
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManagerDeserializerImpl
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManagerImpl
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationResponseParser
import com.torlatro.sdk.feature.cardreader.payment.configuration.TippingSettingsStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.SharedOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.KeyPadType
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.create
import java.io.DataOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.util.Currency
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The tipping settings screens' view models against the SDK's own payment configuration manager,
 * which restores its cached configuration and keeps the user's tipping choices in
 * TippingSettingsStorage.
 */
@RunWith(RobolectricTestRunner::class)
class TippingSettingsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val user = object : UserConfig {
        override val userUUID = "user-1"
        override val currency = CurrencyCode.USD
        override val betaFeatures = setOf("isRefundTippingEnabled")
    }
    private val storage = TippingSettingsStorage.create(app)
    private val usd = Currency.getInstance("USD")
    private val percent = GratuityRequestType.Percent(listOf(10, 15, 20), "1.0.0", false)
    private val extra = GratuityRequestType.Extra("1.0.0", false)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A manager whose configuration (one gratuity entry per reader) comes from its file cache. */
    private fun manager(vararg readers: ReaderModel): PaymentConfigurationManager {
        val cache = File(app.filesDir, "payment.config")
        DataOutputStream(cache.outputStream()).use { out ->
            out.writeInt(2)
            out.writeLong(Platform.clock.currentWallTime)
            out.writeUTF(user.userUUID)
            out.writeUTF(user.userInfoHash())
            PaymentConfiguration(usd, listOf(), false, null, readers.map {
                PaymentConfiguration.Gratuity(it, percent, null, null, listOf(percent, extra), true, false, true, false, 30, false)
            }, listOf()).serialize(out)
        }
        val connected = MutableStateFlow<Connection>(Connection.Connected(false))
        val network = object : NetworkModule {
            override val client = OkHttpClient()
            override val connection get() = connected.value
            override val connected = connected
            override fun createNetworkClient(service: com.torlatro.sdk.commons.network.Service, scope: com.torlatro.sdk.commons.network.Scope,
                headers: List<Pair<String, String>>, requestId: String?, connectTimeout: Long?, readTimeout: Long?,
                writeTimeout: Long?, callTimeout: Long?) = throw UnsupportedOperationException()
        }
        val noOffline = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SharedOfflinePaymentManager::class.java)) { _, _, _ -> null }
        return PaymentConfigurationManagerImpl(
            AppInfo.create(app, "device"), Platform, cache, network, MutableState.create<UserConfig?>(user), storage,
            PaymentConfigurationResponseParser.create(), EventsLoop.main,
            object : PaymentConfigurationAnalyticsReporter {
                override fun report(readerModel: ReaderModel, old: PaymentConfigurationManager.State.HasConfiguration,
                    configuration: PaymentConfigurationManager.State.HasConfiguration) = Unit
            },
            PaymentConfigurationDebugger.paymentConfigurationDebugger, noOffline as SharedOfflinePaymentManager,
            OfflineConfigurationStorage.create(app), PaymentConfigurationManagerDeserializerImpl(), false,
        ).also { idle() }
    }

    private fun gratuity(manager: PaymentConfigurationManager, reader: ReaderModel) =
        (manager.state.value as PaymentConfigurationManager.State.HasConfiguration).configuration.gratuityConfigs.first { it?.readerModel == reader }!!

    @Test
    fun editedPredefinedOptionsReachTheConfigurationOfTheirReader() {
        val manager = manager(ReaderModel.DatecsTouchV1, ReaderModel.DatecsV3)
        val terminal = TerminalTippingPredefinedOptionsViewModel(listOf(10, 15, 20), usd,
            TerminalTippingPredefinedOptionsViewModel.EditMode.PERCENT, 30, ReaderModel.DatecsTouchV1, manager)
        terminal.intent(TerminalTippingPredefinedOptionsViewModel.ViewIntent.StartEdit)
        terminal.intent(TerminalTippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(KeyPadType.BACK, 1, null))
        terminal.intent(TerminalTippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(KeyPadType.RAW, 1, 8))
        terminal.intent(TerminalTippingPredefinedOptionsViewModel.ViewIntent.ConfirmEdit)

        val v3 = V3TippingPredefinedOptionsViewModel(listOf(10, 15, 20), usd,
            V3TippingPredefinedOptionsViewModel.EditMode.PERCENT, 30, manager).apply { state.observeForever {} }
        v3.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.StartEdit)
        v3.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(KeyPadType.BACK, 0, null))
        v3.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(KeyPadType.DOUBLE_ZERO, 0, null))
        idle()
        // 10 -> 1 -> 100: above the 30 % maximum.
        val edit = v3.state.value as V3TippingPredefinedOptionsViewModel.State.EditPredefinedOptions
        assertEquals(V3TippingPredefinedOptionsViewModel.EditError.GRATUITY_TOO_HIGH, edit.editErrors[0])
        v3.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.CancelEdit)
        v3.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.StartEdit)
        v3.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(KeyPadType.BACK, 2, null))
        v3.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(KeyPadType.RAW, 2, 5))
        v3.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.ConfirmEdit)
        idle()

        assertEquals(listOf(10, 18, 20), (gratuity(manager, ReaderModel.DatecsTouchV1).settingStyle as GratuityRequestType.Percent).options)
        assertEquals(listOf(10, 18, 20), storage.getCustomPercentages(ReaderModel.DatecsTouchV1, user.userUUID))
        assertEquals(listOf(10, 15, 25), storage.getCustomPercentages(ReaderModel.DatecsV3, user.userUUID))
    }
}
