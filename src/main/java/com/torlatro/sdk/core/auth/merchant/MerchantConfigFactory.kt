package com.torlatro.sdk.core.auth.merchant

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.zalsavel.android.auth.TorlatroAuth
import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.commons.SecureStorage
import com.torlatro.sdk.core.auth.AuthModule
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.meta.AppInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow

/**
 * Sealed class representing different factories for creating instances of MerchantConfig.
 */
internal sealed class MerchantConfigFactory {
    /**
     * Creates and returns a MerchantConfig instance.
     *
     * @return The created MerchantConfig instance.
     */
    abstract fun create(): MerchantConfig

    /**
     * Represents a detailed configuration for creating MerchantDefaultDetailedConfig instances.
     *
     * @property auth The TorlatroAuth instance.
     * @property publicApi The MutableLiveData instance for storing user authentication states.
     */
    data class DefaultDetailedConfig(
        private val auth: TorlatroAuth,
        private val publicApi: MutableLiveData<User.AuthState>
    ) : MerchantConfigFactory() {

        /**
         * Creates and returns a MerchantDefaultDetailedConfig instance.
         *
         * @return The created MerchantDefaultDetailedConfig instance.
         */
        override fun create() = MerchantDefaultDetailedConfig(auth, publicApi)
    }

    /**
     * Represents a detailed configuration for creating MerchantProviderDetailedConfig instances.
     *
     * @property authModule The AuthModule instance responsible for authentication.
     * @property networkModule The NetworkModule instance responsible for network communication.
     * @property service The ServiceProvider instance for accessing services.
     * @property appInfo The AppInfo instance containing application-related information.
     * @property publicApi The MutableLiveData instance for storing user authentication states.
     * @property storage The SecureStorage instance for secure storage.
     * @property datadogUtil The DatadogUtil instance for logging and diagnostics.
     */
    data class ProviderDetailedConfig(
        private val authModule: AuthModule,
        private val networkModule: NetworkModule,
        private val service: ServiceProvider,
        private val appInfo: AppInfo,
        private val publicApi: MutableLiveData<User.AuthState>,
        private val storage: SecureStorage,
        private val datadogUtil: DatadogUtil
    ) : MerchantConfigFactory() {

        /**
         * Creates and returns a MerchantProviderDetailedConfig instance.
         *
         * @return The created MerchantProviderDetailedConfig instance.
         */
        override fun create() = MerchantProviderDetailedConfig(
            authModule,
            networkModule,
            service,
            appInfo,
            publicApi,
            storage,
            datadogUtil
        )
    }

    /**
     * Represents a simplified configuration for creating MerchantProviderSimplifiedConfig instances.
     *
     * @property context The Context instance.
     * @property networkModule The NetworkModule instance responsible for network communication.
     * @property appInfo The AppInfo instance containing application-related information.
     * @property publicApi The MutableLiveData instance for storing user authentication states.
     * @property userConfigRepository The UserConfigRepository instance for managing user configuration data.
     * @property datadogUtil The DatadogUtil instance for logging and diagnostics.
     * @property authenticationState The StateFlow of authentication states.
     */
    data class ProviderSimplifiedConfig(
        private val context: Context,
        private val networkModule: NetworkModule,
        private val appInfo: AppInfo,
        private val publicApi: MutableLiveData<User.AuthState>,
        private val userConfigRepository: UserConfigRepository,
        private val datadogUtil: DatadogUtil,
        private val authenticationState: StateFlow<Authentication>
    ) : MerchantConfigFactory() {

        /**
         * Creates and returns a MerchantProviderSimplifiedConfig instance.
         *
         * @return The created MerchantProviderSimplifiedConfig instance.
         */
        override fun create() = MerchantProviderSimplifiedConfig(
            Dispatchers.IO,
            userConfigRepository,
            publicApi,
            datadogUtil,
            authenticationState
        )
    }
}
