package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.PaymentConfigurationDebugger
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.SharedOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.offline.OfflineConfig
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform

import java.io.File

internal interface PaymentConfigurationManager {

    /**
     * Fully qualified because the nested sealed State below would otherwise shadow the commons
     * State type here.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)

    val defaultOfflinePaymentLimits: OfflinePaymentLimits

    val readerV3OfflineConfiguration: OfflineConfig

    val isOfflineConfigFound: Boolean

    companion object {
        /**
         * Only the response parser is built here; every other collaborator is passed straight
         * through to the implementation.
         */
        internal fun create(
            appInfo: AppInfo,
            platform: Platform,
            cacheFile: File,
            networkModule: NetworkModule,
            profile: com.torlatro.sdk.commons.state.State<UserConfig?>,
            storage: TippingSettingsStorage,
            paymentConfigurationAnalyticsReporter: PaymentConfigurationAnalyticsReporter,
            debugger: PaymentConfigurationDebugger,
            offlinePaymentManager: SharedOfflinePaymentManager,
            offlineConfigurationStorage: OfflineConfigurationStorage,
            paymentConfigurationManagerDeserializer: PaymentConfigurationManagerDeserializer,
            isUatMode: Boolean
        ): PaymentConfigurationManager =
            // The parameter following the parser keeps its default value
            PaymentConfigurationManagerImpl(
                appInfo,
                platform,
                cacheFile,
                networkModule,
                profile,
                storage,
                parser = PaymentConfigurationResponseParser.create(),
                paymentConfigurationAnalyticsReporter = paymentConfigurationAnalyticsReporter,
                debugger = debugger,
                offlinePaymentManager = offlinePaymentManager,
                offlineConfigurationStorage = offlineConfigurationStorage,
                paymentConfigurationManagerDeserializer = paymentConfigurationManagerDeserializer,
                isUatMode = isUatMode
            )
    }

    /**
     * Every toString prints at most the user's UUID, so logging a state never writes out the whole
     * UserConfig or configuration.
     */
    sealed class State {

        /**
         * readerModel and isUpdatedByApi default to null and false when the caller does not pass
         * them.
         */
        class HasConfiguration(
            val user: UserConfig,
            val configuration: PaymentConfiguration,
            internal val isOffline: Boolean,
            val readerModel: ReaderModel? = null,
            val isUpdatedByApi: Boolean = false
        ) : State() {
            /**
             * Configuration, reader model and isUpdatedByApi are left out, so states that differ
             * only in those print identically.
             */
            override fun toString() = "HasConfiguration(user = (${user.userUUID}), offline = $isOffline)"
        }

        class LoadingOffline(val user: UserConfig) : State() {
            override fun toString() = "LoadingOffline(user = (${user.userUUID}))"
        }

        class Loading(val user: UserConfig) : State() {
            override fun toString() = "Loading(user = (${user.userUUID}))"
        }

        class WaitingForRetry(val user: UserConfig) : State() {
            override fun toString() = "WaitingForRetry(user = (${user.userUUID}))"
        }

        class WaitingForNetwork(internal val user: UserConfig) : State() {
            override fun toString() = "WaitingForNetwork(user = (${user.userUUID}))"
        }

        /**
         * NoConfiguration and Offline are singletons with no user attached, unlike the per-user
         * states above.
         */
        object NoConfiguration : State() {
            override fun toString() = "NoConfiguration"
        }

        object Offline : State() {
            override fun toString() = "Offline"
        }
    }

    sealed class Action {

        object IsOnline : Action() {
            override fun toString() = "IsOnline"
        }

        object IsOffline : Action() {
            override fun toString() = "IsOffline"
        }

        /**
         * Unlike the other user-carrying actions, its text leaves out the user's UUID.
         */
        class Retry(val user: UserConfig) : Action() {
            override fun toString() = "Retry"
        }

        class UserUpdate(val user: UserConfig) : Action() {
            override fun toString() = "UserUpdate(user = (${user.userUUID}))"
        }

        object UserLogout : Action() {
            override fun toString() = "UserLogout"
        }

        class RequestFailed(val user: UserConfig) : Action() {
            override fun toString() = "RequestFailed(user = (${user.userUUID}))"
        }

        class ConfigData(val user: UserConfig, val data: PaymentConfiguration) : Action() {
            override fun toString() = "ConfigData(user = (${user.userUUID}))"
        }

        class LoadOfflineNoFound(val user: UserConfig) : Action() {
            override fun toString() = "LoadOfflineNoFound(user = (${user.userUUID}))"
        }

        /**
         * The tipping actions are data classes, so they compare by value and their generated
         * toString includes every field.
         */
        data class EnableTipping(val readerModel: ReaderModel) : Action()

        /**
         * Refund tipping toggles take no reader model.
         */
        object EnableRefundTipping : Action()

        data class DisableTipping(val readerModel: ReaderModel) : Action()

        object DisableRefundTipping : Action()

        data class SelectSettingsTippingStyle(val readerModel: ReaderModel, val style: GratuityRequestType) : Action()

        /**
         * Style is nullable here, unlike the settings variant, so this action may carry no style.
         */
        data class SelectApiTippingStyle(val readerModel: ReaderModel, val style: GratuityRequestType?) : Action()

        data class UpdateTippingPresets(val readerModel: ReaderModel, val percentages: List<Int>) : Action()
    }
}
